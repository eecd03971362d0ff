/*
 * Holds three shared single-thread executors, for logger handling, heavy processing and scheduled
 * bucket clearing. They are created when the class is first loaded, with daemon threads from
 * AgentThreadFactory. shutdownNowAll stops all three at once, and since the fields are final they
 * are never recreated here.
 */
package aries.base.util;

import aries.nio.ExecutorUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Common Executors collection for base modules (System modules including Java Agent).
 */
public class BaseModuleExecutors {

    public static final ExecutorService LOGGER_HANDLER_PROCESSOR =
            Executors.newSingleThreadExecutor(AgentThreadFactory.createFactory("LoggerHandlerProcessor"));

    public static final ExecutorService HEAVY_PROCESS_PROCESSOR =
            Executors.newSingleThreadExecutor(AgentThreadFactory.createFactory("HeavyProcessProcessor"));

    public static final ScheduledExecutorService BUCKET_CLEAR_PROCESSOR =
            Executors.newSingleThreadScheduledExecutor(AgentThreadFactory.createFactory("BucketClearProcessor"));

    private BaseModuleExecutors() {
    }

    public static void shutdownNowAll() {
        ExecutorUtils.shutdownNow(LOGGER_HANDLER_PROCESSOR, HEAVY_PROCESS_PROCESSOR, BUCKET_CLEAR_PROCESSOR);
    }
}
