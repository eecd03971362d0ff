/*
 * Runs a self-rescheduling stack sampling loop. run starts it once, the first cycle fires after a
 * configured warm-up delay, and each cycle asks the selector for thread stacks and hands them to
 * the processor, then schedules the next cycle.
 */
package aries.base.sampler;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.util.Assertion;
import aries.util.ManagedScheduler;

import java.util.concurrent.Executor;

public class StackTraceSampler implements Runnable {

    private boolean running = false;
    private final ManagedScheduler scheduler;
    private final Executor executor;
    private final StackTraceProcessor processor;
    private final StackTraceSelector selector;

    public StackTraceSampler(ManagedScheduler scheduler, Executor executor, StackTraceProcessor processor, StackTraceSelector selector) {
        this.scheduler = scheduler;
        this.executor = executor;
        this.processor = processor;
        this.selector = selector;
    }

    public void run() {
        // A second call fails the assertion instead of starting a parallel loop; the flag is set
        // only after start returns, so a throwing start leaves it false.
        if (!running) {
            start();
            running = true;
        } else {
            Assertion.fail(getClass().getSimpleName() + " already running!");
        }
    }

    private void start() {
        Logger.info("I010", "StackTrace collector warming up during " + ConfigCache.getLong("wait_initial_time_millis_auto_stack_trace") + " ms");
        scheduler.schedule(ConfigCache.getLong("wait_initial_time_millis_auto_stack_trace"), executor, new Runnable() {
            public void run() {
                try {
                    sampling(processor, selector);
                } catch (Exception e) {
                    Logger.debug(e);
                } finally {
                    // In finally so a failing cycle still schedules the next one; this is the
                    // anonymous Runnable itself.
                    scheduler.schedule(period(), executor, this);
                }
            }
        });
    }

    public static void sampling(StackTraceProcessor processor, StackTraceSelector selector) {
        if (ConfigCache.getBoolean("enable_auto_stack_trace")) {
            processor.process(selector.getThreadInfos());
        }
    }

    public static long period() {
        long period = ConfigCache.getLong("auto_stack_trace_interval");
        // Intervals under 100 ms, or sampling disabled, fall back to 4000 ms; e.g. an interval of
        // 50 gives 4000, so a disabled sampler still checks the flag every 4 seconds.
        if (period >= 100 && ConfigCache.getBoolean("enable_auto_stack_trace")) {
            return period;
        }

        return 4000;
    }

}
