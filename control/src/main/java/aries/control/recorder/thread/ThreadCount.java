/*
 * Records the daemon, live and total-started thread counts from the thread MXBean on each run.
 */
package aries.control.recorder.thread;

import aries.control.IMetricRecorder;
import aries.control.PerformanceData;
import aries.util.JMXManagementFactory;

import java.lang.management.ThreadMXBean;

public class ThreadCount implements IMetricRecorder {
    private ThreadMXBean threadMBean;

    public ThreadCount() {
        threadMBean = JMXManagementFactory.getThreadMXBeanOrNull();
    }

    @Override
    public void process(PerformanceData instance) {
        // If the MXBean was unavailable, this run only retries the lookup and records nothing, so
        // counts appear from the next run.
        if (threadMBean == null) {
            this.threadMBean = JMXManagementFactory.getThreadMXBeanOrNull();
            return;
        }

        instance.set((short) 410, threadMBean.getDaemonThreadCount());
        instance.set((short) 411, threadMBean.getThreadCount());
        instance.set((short) 412, threadMBean.getTotalStartedThreadCount());
    }
}
