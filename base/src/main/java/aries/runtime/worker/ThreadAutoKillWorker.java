/*
 * Periodically scans the active objects tracked by ActiveObjectMeter and stops the threads behind
 * them when either of two config-driven rules fires: wall time since the object started exceeds a
 * timeout, or its CPU time reaches a threshold. run re-reads both switches from ConfigCache on
 * each one-second pass, so config changes take effect on the next pass. Each kill is logged and
 * reported through ThreadKillErrorRaiser. An object whose kill attempt throws is flagged, so later
 * passes skip it for that rule.
 */
package aries.runtime.worker;

import aries.base.ErrorRaiser;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.ThreadKillErrorRaiser;

import java.util.Enumeration;

public class ThreadAutoKillWorker implements Runnable {

    private static final ThreadAutoKillWorker instance = new ThreadAutoKillWorker();
    private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();

    private ThreadAutoKillWorker() {
    }

    public static ThreadAutoKillWorker getInstance() {
        return instance;
    }

    @Override
    public void run() {
        Logger.info("I010", Thread.currentThread().getName() + " start");
        while( !Thread.currentThread().isInterrupted() ) {
            try {
                // The long-running scan runs only when the switch is on and the timeout is
                // positive; with the defaults (false, 0) it is skipped.
                if (ConfigCache.getBoolean("enable_long_running_thread_auto_kill", false)
                        && ConfigCache.getLong("long_running_thread_auto_kill_timeout", 0L) > 0) {
                    final Enumeration<?> activeObjects = activeObjectMeter.elements();
                    while (activeObjects.hasMoreElements()) {
                        final ActiveObject activeObject = (ActiveObject) activeObjects.nextElement();
                        // Example: an object started at 10000 and seen at 45000 has an elapsed
                        // time of 35000, which a timeout of 30000 exceeds.
                        long elapsedTimeInMillis = System.currentTimeMillis() - activeObject.startTime;
                        stopThreadAndSendErrorIfElapsedTimeOverConfiguration(activeObject, elapsedTimeInMillis);
                    }
                }

                if (ConfigCache.getBoolean("enable_cpu_consuming_thread_auto_kill")
                    && ConfigCache.getLong("cpu_consuming_thread_auto_kill_threshold") > 0L) {
                    final Enumeration<?> activeObjects = activeObjectMeter.elements();
                    while (activeObjects.hasMoreElements()) {
                        judgmentCpuConsumingThreadAutoKill((ActiveObject) activeObjects.nextElement());
                    }

                }

                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Logger.trace("I010", Thread.currentThread().getName() + " " + e.getMessage());
                // Restores the interrupt status that the exception cleared, so the thread still
                // shows as interrupted after the loop exits.
                Thread.currentThread().interrupt();
                break;
            } catch (Throwable th) {
                // Any other failure is reported and the loop continues, so one bad pass does not
                // end monitoring.
                ErrorRaiser.raise(Thread.currentThread(), th, true);
            }
        }

        Logger.info("I010", Thread.currentThread().getName() + " stop");
    }

    /**
     * Returns true only when the thread was stopped. A negative elapsed time, from the clock
     * moving backwards, never triggers a kill.
     */
    boolean stopThreadAndSendErrorIfElapsedTimeOverConfiguration(ActiveObject activeObject, long elapsedTimeInMillis) {
        try {
            long timeout = ConfigCache.getLong("long_running_thread_auto_kill_timeout");
            if (elapsedTimeInMillis >= 0L && elapsedTimeInMillis > timeout) {
                // Skips objects with no thread, threads that have already finished, and objects
                // flagged by an earlier failed attempt.
                if (activeObject.thread != null && activeObject.thread.isAlive() && !activeObject.threadAutoKillFeature) {
                    activeObject.thread.stop();
                    logging(activeObject, elapsedTimeInMillis);
                    ThreadKillErrorRaiser.raise(activeObject, false, false);
                    return true;
                }
            }
        } catch (Exception e) {
            // Flags the object so later passes do not retry a kill that already threw.
            activeObject.threadAutoKillFeature = true;
            Logger.info("B003", e.getMessage());
        }
        return false;
    }

    boolean judgmentCpuConsumingThreadAutoKill(ActiveObject activeObject) {
        return judgmentCpuConsumingThreadAutoKill(activeObject, activeObject.getCpuTime());
    }
    /**
     * Works like the timeout rule but is keyed on CPU time. For example, cpuTime 6000 against a
     * threshold of 5000 stops the thread, while a cpuTime or threshold of 0 never does. Unlike the
     * timeout rule it does not check isAlive.
     */
    boolean judgmentCpuConsumingThreadAutoKill(ActiveObject activeObject, long cpuTime) {
        try {
            long threshold = ConfigCache.getLong("cpu_consuming_thread_auto_kill_threshold");
            if (activeObject.thread != null && threshold > 0L && cpuTime > 0L && cpuTime >= threshold && !activeObject.threadAutoKillFeatureThrowException) {
                activeObject.thread.stop();
                Logger.info("I033", "tried to kill cpu consuming thread " +  activeObject.serviceName + " (" + cpuTime + " ms)");
                ThreadKillErrorRaiser.raise(activeObject, false, false);
                return true;
            }
        } catch (Exception e) {
            // This flag is separate from threadAutoKillFeature, so a failure here leaves the
            // timeout rule active for the same object.
            activeObject.threadAutoKillFeatureThrowException = true;
            Logger.info("B003", e.getMessage());
        }
        return false;
    }

    private void logging(ActiveObject activeObject, long elapsedTimeInMillis) {
        StringBuilder msg = new StringBuilder();
        msg.append("tried to kill long running thread(")
                .append(elapsedTimeInMillis).append(" ms):")
                .append(activeObject.serviceName);
        Logger.info("I033", msg.toString());
    }


}
