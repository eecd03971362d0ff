/*
 * Checks for monitor deadlocks on each run and reports each deadlocked thread's stack as an error,
 * using the notified set of thread names to avoid repeats. Whenever the thread MXBean is null, it
 * is looked up again and that run skips the check.
 */
package aries.control.recorder.thread;

import aries.base.ErrorRaiser;
import aries.base.ErrorSender;
import aries.base.ThreadStack;
import aries.control.IMetricRecorder;
import aries.control.PerformanceData;
import aries.util.HashUtil;
import aries.util.JMXManagementFactory;
import aries.util.StringSet;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

public class DeadLockThread implements IMetricRecorder {
    private final StringSet notified = new StringSet();

    private ThreadMXBean threadMXBean = JMXManagementFactory.getThreadMXBeanOrNull();

    @Override
    public void process(PerformanceData instance) {
        if (threadMXBean == null) {
            this.threadMXBean = JMXManagementFactory.getThreadMXBeanOrNull();
            return;
        }

        // A null or empty result resets notified, and without this reset a thread name would stay
        // suppressed for good.
        long[] deadlock = threadMXBean.findMonitorDeadlockedThreads();

        if (deadlock == null || deadlock.length == 0) {
            if (!notified.isEmpty()) {
                notified.clear();
            }
            return;
        }

        for (long aDeadlock : deadlock) {
            // Integer.MAX_VALUE asks for the full stack depth, and a null info means the thread is
            // no longer alive, so it is skipped.
            ThreadInfo threadInfo = threadMXBean.getThreadInfo(aDeadlock, Integer.MAX_VALUE);
            if (threadInfo == null) {
                continue;
            }

            String name = threadInfo.getThreadName();
            // Each deadlocked thread is reported only once until the deadlock clears
            if (notified.contains(name)) {
                continue;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("DEAD LOCK DETECTED\n");
            sb.append("THREAD : ").append(name).append("\n");
            sb.append(ThreadStack.toString(threadInfo.getStackTrace()));

            String errText = sb.toString();
            // The error text is stored under its hash and the sender queues only that hash, so
            // both calls must use the same value.
            int errHash = HashUtil.hash(errText);

            ErrorRaiser.addError(errHash, errText);
            ErrorSender.enqueueSending((short) 1011, errHash, 0L, 0);

            notified.put(name);
        }
    }

    @Override
    public int interval() {
        return 30;
    }
}
