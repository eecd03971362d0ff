/*
 * Accumulates the bytes the send queues accepted and the bytes they dropped. When the echo
 * property is set, it logs them as an enqueue ratio.
 */
package aries.control.nio;

import aries.base.log.Logger;
import aries.control.AgentNetworkThreadManager;

public class NetworkMonitor {
    private NetworkMonitor() {
    }

    private static final boolean ECHO = Boolean.parseBoolean(
            AgentSendQueueManagerFactory.getUnofficialProperty("jennifer.unofficial.echo.network.status",
                    "false"));

    volatile static long enqueueAccumulation = 0L;
    volatile static long rejectAccumulation = 0L;

    static void startLogIfEnabled() {
        if (ECHO) {
            AgentNetworkThreadManager.SCHEDULER.scheduleFinishJob(1000L, AgentNetworkThreadManager.SEQUENTIAL_IO_JOB_PROCESSOR, () -> {
                long enqueue = enqueueAccumulation;
                long all = enqueue + rejectAccumulation;
                // For example, 900 bytes enqueued and 100 rejected give 90.0%. With no traffic,
                // all is 0 and the rate shows 100%.
                double enqueueRate = 100. * (all > 0 ? ((double) enqueue) / all : 1);
                Logger.info(String.format("Enqueue %,d / %,d Bytes (%.1f%%)", enqueue, all, enqueueRate));
                // Both counters restart at zero after each report.
                enqueueAccumulation = 0;
                rejectAccumulation = 0;
            });
        }
    }
}
