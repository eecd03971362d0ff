/*
 * Derives system and process CPU usage from /proc. Each sample takes the first "cpu" line of
 * /proc/stat and the user and system tick counters of /proc/<pid>/stat, and usage is the change
 * between two samples divided by the total system ticks. getSystemCPU drives all of this: its
 * first call only stores a baseline and returns -1, and each later call also refreshes the process
 * percentage that getProcessCPU merely returns. AccessControlException propagates to the caller;
 * other read failures are logged and give null or -1.
 */
package aries.control.recorder.cpu;

import aries.base.log.Logger;
import aries.util.Assertion;
import aries.util.FileUtil;
import aries.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.security.AccessControlException;

public class ProcStatCpu implements ICPU {

    /**
     * The prefix starts empty, so on Unix the path is "/proc".
     */
    private static final String FILE_PATH = "" + File.separator + "proc";

    /**
     * Holds the cumulative tick counters from one /proc/stat cpu line; getDiff turns two snapshots
     * into the ticks spent between them.
     */
    private static class CpuState {

        private long user = 0, sys = 0, nice = 0, wait = 0, idle = 0;

        private CpuState() {

        }

        public CpuState(String statLine) {
            String[] stats = StringUtils.token(statLine, " ");
            Assertion.check(stats.length >= 6);
            // Token 0 is the "cpu" label, and tokens 1 to 5 follow the /proc/stat order: user,
            // nice, system, idle, iowait.
            user = Long.valueOf(stats[1]).longValue();
            nice = Long.valueOf(stats[2]).longValue();
            sys = Long.valueOf(stats[3]).longValue();
            idle = Long.valueOf(stats[4]).longValue();
            wait = Long.valueOf(stats[5]).longValue();
        }

        public long getTotalCpuCount() {
            long total = user + sys + nice + wait + idle;
            // A zero total becomes 1 so the divisions in getSystemCPU never divide by zero, for
            // example when two samples are identical.
            if (total == 0L) {
                return 1L;
            }
            return total;
        }

        CpuState getDiff(CpuState laterCpuState) {
            CpuState diff = new CpuState();
            diff.user = laterCpuState.user - user;
            diff.sys = laterCpuState.sys - sys;
            diff.nice = laterCpuState.nice - nice;
            diff.wait = laterCpuState.wait - wait;
            diff.idle = laterCpuState.idle - idle;
            return diff;
        }
    }

    private final String procCpuFileName;
    private final String sysCpuFileName;

    public ProcStatCpu(int pid) {
        procCpuFileName = FILE_PATH + File.separator + pid + File.separator + "stat";
        sysCpuFileName = "stat";
    }

    private CpuState getSysCpuState() {
        try (BufferedReader br = new BufferedReader(new FileReader(new File(FILE_PATH, sysCpuFileName)))) {
            String buff = br.readLine();
            // The first line starting with "cpu" is the aggregate line across all CPUs.
            while ((buff != null) && (!buff.startsWith("cpu")))
                buff = br.readLine();
            if (buff == null) return null;
            return new CpuState(buff);
        } catch (AccessControlException ace) {
            // Rethrown instead of logged, so a denied access reaches the caller.
            throw ace;
        } catch (Exception e) {
            Logger.info("I001", e);
        }
        return null;
    }

    private long readProcCpuUsageCount(String file) {
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] b = FileUtil.readAll(in);
            String[] stats = StringUtils.token(new String(b), " ");
            // Tokens 13 and 14 are the utime and stime counters; their sum is the process's CPU
            // ticks. The read requires more than 17 tokens.
            if (stats.length > 17) {
                String userTime = stats[13];
                String sysTime = stats[14];
                return Long.valueOf(userTime).longValue() + Long.valueOf(sysTime).longValue();
            }
        } catch (AccessControlException ace) {
            throw ace;
        } catch (Exception e) {
            Logger.info("I001", e);
        }
        return -1L;
    }

    private CpuState lastCpuState = null;
    private long lastProcCpuUsageCount = 0;

    private float procCpuUsage = 0;

    @Override
    public float getProcessCPU() {
        return procCpuUsage;
    }

    @Override
    public float getSystemCPU(float[] detail) {
        if (this.lastCpuState == null) {
            this.lastCpuState = getSysCpuState();
            this.lastProcCpuUsageCount = readProcCpuUsageCount(procCpuFileName);
            return -1f;
        }

        CpuState newSysCpuState = getSysCpuState();
        // If the new read fails, -1 is returned and the old baseline is kept for the next call.
        if ((this.lastCpuState == null) || (newSysCpuState == null)) {
            return -1f;
        }
        CpuState diff = this.lastCpuState.getDiff(newSysCpuState);
        float tot = diff.getTotalCpuCount();
        long newProcCpuUsageCount = readProcCpuUsageCount(this.procCpuFileName);
        // 60 process ticks out of 300 total gives 20 percent.
        procCpuUsage = ((newProcCpuUsageCount - this.lastProcCpuUsageCount) * 100f / tot);
        this.lastCpuState = newSysCpuState;
        this.lastProcCpuUsageCount = newProcCpuUsageCount;
        // The detail slots are filled in the order user, sys, nice, wait, idle, and SystemCpu
        // relies on this order.
        detail[0] = diff.user / tot;
        detail[1] = diff.sys / tot;
        detail[2] = diff.nice / tot;
        detail[3] = diff.wait / tot;
        detail[4] = diff.idle / tot;
        // Busy share is everything except idle: deltas user 120, sys 30, nice 0, wait 30, idle 120
        // over 300 give (0.4 + 0.1 + 0 + 0.1) * 100 = 60.
        float sysCpuUsage = (detail[0] + detail[1] + detail[2] + detail[3]) * 100f;
        // The process figure is capped by the system figure.
        this.procCpuUsage = Math.min(procCpuUsage, sysCpuUsage);
        return sysCpuUsage;
    }
}
