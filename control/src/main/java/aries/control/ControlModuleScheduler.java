/*
 * Wraps a one-thread scheduled pool in a ManagedScheduler that runs jobs after a delay on a given
 * executor.
 */
package aries.control;

import aries.base.util.AgentThreadFactory;
import aries.util.ManagedScheduler;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ControlModuleScheduler {

    public static final ManagedScheduler INSTANCE = new ManagedScheduler(
        Executors.newScheduledThreadPool(1, AgentThreadFactory.createFactory("ControlModuleScheduler"))
    );

    private ControlModuleScheduler() { }

    static void schedule(long delay, Executor executor, Runnable runnable) {
        INSTANCE.schedule(delay, executor, runnable);
    }

    /**
     * The runnable reschedules itself in finally, so each next run is scheduled timeBreak after
     * the previous one ends, even if that run threw.
     */
    public static void scheduleRepeatedlyWithTimeBreak(long delay, final long timeBreak, final Executor executor, final Runnable runnable) {
        schedule(delay, executor, new Runnable() {
            public void run() {
                try {
                    runnable.run();
                } finally {
                    schedule(timeBreak, executor, this);
                }
            }
        });
    }

}
