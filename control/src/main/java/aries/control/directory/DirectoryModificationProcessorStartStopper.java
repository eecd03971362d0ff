/*
 * Every 3000 ms, compares the directory check interval with the last value seen, and when it
 * differs, replaces the processor's executor with a new single-thread scheduled executor and
 * resubmits the shared processor. This is needed because the processor reads the interval only
 * when its run method starts. The last value seen lives in an AtomicLong captured by the anonymous
 * task.
 */
package aries.control.directory;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.util.AgentThreadFactory;
import aries.control.ControlModuleExecutors;
import aries.control.ControlModuleScheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class DirectoryModificationProcessorStartStopper implements Runnable {

    public static final DirectoryModificationProcessorStartStopper INSTANCE = new DirectoryModificationProcessorStartStopper();

    @Override
    public void run() {
        // The baseline is the interval when this stopper starts, so only a later change triggers a
        // restart.
        AtomicLong beforeCheckInterval = new AtomicLong(ConfigCache.getLong("resource_modification_directory_check_interval"));
        ControlModuleScheduler.scheduleRepeatedlyWithTimeBreak(0, 3000, ControlModuleExecutors.DIRECTORY_MODIFICATION_PROCESSOR_START_STOPPER, new Runnable() {
            @Override
            public void run() {
                long currentCheckInterval = ConfigCache.getLong("resource_modification_directory_check_interval");
                if (beforeCheckInterval.get() != currentCheckInterval) {
                    restartProcessor();
                    beforeCheckInterval.set(currentCheckInterval);
                    Logger.info("restart DirectoryModificationProcessor caused by check interval modification.");
                }
            }

            private void restartProcessor() {
                // shutdownNow interrupts the running pass and drops the old repeating schedule.
                ControlModuleExecutors.DIRECTORY_MODIFICATION_PROCESSOR.shutdownNow();
                ControlModuleExecutors.DIRECTORY_MODIFICATION_PROCESSOR = Executors.newSingleThreadScheduledExecutor(AgentThreadFactory.createFactory("DirectoryModificationProcessor"));
                // The processor's run reads the executor field when it schedules, so it picks up
                // the new executor and the new interval.
                ControlModuleExecutors.DIRECTORY_MODIFICATION_PROCESSOR.execute(DirectoryModificationProcessor.INSTANCE);
            }
        });
    }
}
