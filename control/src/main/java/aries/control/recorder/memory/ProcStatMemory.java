/*
 * Reads memory figures from proc-style text files under a base path. System values come from
 * meminfo, and the process resident size comes from <pid>/status.
 */
package aries.control.recorder.memory;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.AccessControlException;

public class ProcStatMemory implements IMemory {

    private final String path;
    private final String procMemFileName;
    private final String sysMemFileName;

    /**
     * path is the base directory, and pid selects the process subdirectory that holds status.
     */
    public ProcStatMemory(String path, int pid) {
        this.path = path;
        this.procMemFileName = pid + File.separator + "status";
        this.sysMemFileName = "meminfo";
    }

    /**
     * Scans line by line for the first line that starts with key. It returns -1 if the file has no
     * such line or reading fails, with the failure logged. It returns 0 if a security manager
     * denies access.
     */
    private long read(String fileName, String key) {
        long r = -1;
        try (BufferedReader br = new BufferedReader(new FileReader(new File(this.path, fileName)))) {
            String buf = br.readLine();
            while (buf != null) {
                if (buf.startsWith(key)) {
                    break;
                }
                buf = br.readLine();
            }
            if (buf != null) {
                r = getValueOfStartWith(buf, key);
            }
        } catch (AccessControlException ignored) {
            r = 0;
        } catch (Exception ex) {
            Logger.info("I001", ex);
        }
        return r;
    }

    private long getValueOfStartWith(String value, String prefix) {
        long r = -1;
        if (value != null && value.startsWith(prefix)) {
            String[] token = StringUtils.token(value, " \t");
            // The second space- or tab-separated token is taken as kilobytes: "MemTotal:   16384
            // kB" gives 16384 * 1024 = 16777216 bytes.
            r = Long.parseLong(token[1]) * 1024l;
        }
        return r;
    }

    @Override
    public long getSysMem() {
        return read(this.sysMemFileName, "MemTotal");
    }

    @Override
    public long getSysFreeMem() {
        // use_mem_available makes MemAvailable the free figure instead of MemFree.
        if (ConfigCache.getBoolean("use_mem_available")) {
            return read(this.sysMemFileName, "MemAvailable");
        }
        return read(this.sysMemFileName, "MemFree");
    }

    @Override
    public long getProcMem() {
        return read(this.procMemFileName, "VmRSS");
    }
}
