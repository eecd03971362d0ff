/*
 * Picks one memory source during prepare and, on each process call, turns its readings into three
 * performance values plus totals for the internal resource monitor. prepare tries the /proc files
 * first, then JMX, then a JNI module, and keeps the first one that works in impl for process to
 * read. If impl was never set, process records nothing.
 */
package aries.control.recorder.memory;

import aries.base.ClassFileVersion;
import aries.base.InternalResourceMonitor;
import aries.base.JavaVersion;
import aries.base.config.ConfigCache;
import aries.base.core.SystemInfo;
import aries.base.log.Logger;
import aries.control.IMetricRecorder;
import aries.control.PerformanceData;
import aries.control.jni.JNIWrapper;
import aries.util.SystemProperty;

import java.io.File;

public class SystemMemory implements IMetricRecorder {
    private static final String PROC_PATH = File.separator + "proc";

    private IMemory impl;

    @Override
    public boolean prepare() {
        // Order matters: the proc reader wins whenever it can read system memory, JMX is tried
        // only when JNI is not already initialized, and JNI is the last resort.
        if (initProc()) {
            return true;
        }

        if (initJmx()) {
            return true;
        }

        initJni();
        return JNIWrapper.isInitialize();
    }

    private boolean initProc() {
        if (ConfigCache.getBoolean("_force_jmx_system_resource")) {
            return false;
        }

        // Pids below 1 are rejected before the /proc/<pid>/status path is built.
        int pid = (int) SystemInfo.getProcessPID();
        if (pid < 1) {
            return false;
        }

        File file = new File(PROC_PATH + File.separator + pid, "status");
        File file2 = new File(PROC_PATH, "meminfo");

        if (file.exists() && file2.exists()) {
            impl = new ProcStatMemory(PROC_PATH, pid);
            // Both files must exist and the reader must return 0 or more for system memory, since
            // -1 or lower counts as failure.
            if (impl.getSysMem() > -1) {
                Logger.info("I006", "Memory : loaded the procstat(" + pid + ") ");
                return true;
            }
        }
        return false;
    }

    private boolean initJmx() {
        if (JNIWrapper.isInitialize()) {
            return false;
        }

        if (JavaVersion.isLessThan(ClassFileVersion.JAVA_V5)) {
            return false;
        }

        if (!ConfigCache.getBoolean("enable_jmx_for_system_resource")) {
            return false;
        }

        try {
            impl = new JmxMemory();
            if (impl.getSysMem() <= -1) {
                return false;
            }
            Logger.info("I004", "Memory : loaded jmx for " + SystemProperty.JAVA_VM_NAME + "("
                    + SystemProperty.JAVA_VM_VERSION + ")");
            return true;
        } catch (NoClassDefFoundError e) {
            Logger.info("D004",
                    "Memory : not support jmx for " + SystemProperty.JAVA_VM_NAME + "("
                            + SystemProperty.JAVA_VM_VERSION + ")");
            Logger.debug("D004", e.getMessage());
            return false;
        }
    }

    private void initJni() {
        if (JNIWrapper.isInitialize()) {
            impl = new JniMemory();
            Logger.info("I008", "Memory : loaded JNI memory module");
        }
    }

    @Override
    public void process(PerformanceData instance) {
        if (impl != null) {
            long systemMemory = impl.getSysMem();
            long systemFreeMemory = impl.getSysFreeMem();
            // Example: a total of 8589934592 and free of 2147483648 give a rate of 75.0 and a used
            // value of 6144.0 after dividing by 1048576.
            float systemMemoryRate = (float) (100.0 * (systemMemory - systemFreeMemory) / systemMemory);
            float sysMem = (float) ((systemMemory - systemFreeMemory) / (1024.0 * 1024.0));
            float processMemory = (float) (impl.getProcMem() / (1024.0 * 1024.0));
            instance.set((short) 423, revision(systemMemoryRate));
            instance.set((short) 422, revision(sysMem));
            instance.set((short) 424, revision(processMemory));

            InternalResourceMonitor.getInstance().setSystemMemoryTotal(revision((float) (systemMemory / (1024.0 * 1024.0))));
            InternalResourceMonitor.getInstance().setSystemMemoryUsed(revision(sysMem));
        }
    }

    /**
     * Clamps results at zero, so negative values and NaN (which fails the > 0 test, as happens
     * with a zero total) both become 0.
     */
    private float revision(float v) {
        return v > 0 ? v : 0;
    }
}
