package aries.base.jmx;

import aries.util.JMXManagementFactory;

import java.lang.management.ThreadMXBean;

/**
 * CPU time of threads, in milliseconds; 0 where the JVM does not measure it.
 */
public class SysJmx {

    private static final ThreadMXBean THREAD_MX_BEAN = JMXManagementFactory.getThreadMXBeanOrNull();
    private static final boolean SUPPORTED = THREAD_MX_BEAN != null && THREAD_MX_BEAN.isCurrentThreadCpuTimeSupported();

    private SysJmx() {
    }

    public static long getCurrentThreadCpuTime() {
        if (!SUPPORTED) {
            return 0;
        }
        return Math.max(THREAD_MX_BEAN.getCurrentThreadCpuTime(), 0) / 1000000L;
    }

    public static long getThreadCpuTime(Thread thread) {
        if (!SUPPORTED || thread == null || !THREAD_MX_BEAN.isThreadCpuTimeSupported()) {
            return 0;
        }
        return Math.max(THREAD_MX_BEAN.getThreadCpuTime(thread.getId()), 0) / 1000000L;
    }
}
