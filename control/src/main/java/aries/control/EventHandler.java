/*
 * Runs the agent's housekeeping loop until its thread is interrupted. Each pass processes
 * performance metrics, runs bucket gc, triggers the modules and then sleeps 1000 ms.
 */
package aries.control;

import aries.base.ErrorRaiser;
import aries.base.ModuleManager;
import aries.base.log.Logger;
import aries.base.vm.BucketManager;
import aries.control.recorder.PerformanceMetricRecorder;

public class EventHandler implements Runnable {

    private static final EventHandler instance = new EventHandler();
    private static final long SLEEP_INTERVAL = 1000L;

    private EventHandler() { }

    public static EventHandler getInstance() { return instance; }

    public void run() {
        Logger.info("I010", Thread.currentThread().getName() + " start");
        while (!Thread.currentThread().isInterrupted()) {
            process();
        }
        Logger.info("I010", Thread.currentThread().getName() + " stop");
    }

    private void process() {
        try {
            PerformanceMetricRecorder.getInstance().process();
            BucketManager.gc();
            ModuleManager.trigger();

            Thread.sleep(SLEEP_INTERVAL);
        } catch (InterruptedException ie) {
            Logger.debug("I010", Thread.currentThread().getName() + " " + ie.getMessage());
            // Catching InterruptedException clears the flag, so setting it again here is what ends
            // the loop in run.
            Thread.currentThread().interrupt();
        } catch (Throwable e) {
            ErrorRaiser.raise(Thread.currentThread(), e, true);
        }
    }

}
