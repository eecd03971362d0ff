/*
 * Owns the shared thread pools for agent networking. It has a one-thread scheduler, a cached pool
 * for network I/O, a three-thread pool for fast timer jobs and a single thread for jobs that must
 * run in order. shutdownNowAll stops the status sender, then passes the timer and sequential pools
 * to ExecutorUtils.shutdown and the I/O pool to ExecutorUtils.shutdownNow.
 */
package aries.control;

import aries.base.core.AgentStatusSender;
import aries.base.util.AgentThreadFactory;
import aries.nio.ExecutorUtils;
import aries.util.ManagedScheduler;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AgentNetworkThreadManager {

    private AgentNetworkThreadManager() { }

    public static final ManagedScheduler SCHEDULER = new ManagedScheduler(Executors.newSingleThreadScheduledExecutor(AgentThreadFactory.createFactory("SchedulerForFastNetworkJob", Thread.MAX_PRIORITY)));

    public static final Executor NETWORK_IO_PROCESSOR         = Executors.newCachedThreadPool(AgentThreadFactory.createFactory("NetworkIOProcessor", Thread.MAX_PRIORITY));
    public static final Executor FAST_TIMER_JOB_PROCESSOR     = Executors.newFixedThreadPool(3, AgentThreadFactory.createFactory("FastTimerJobProcessor", Thread.MAX_PRIORITY));
    public static final Executor SEQUENTIAL_IO_JOB_PROCESSOR  = Executors.newSingleThreadExecutor(AgentThreadFactory.createFactory("SequentialIOJobProcessor"));

    public static void shutdownNowAll() {
        AgentStatusSender.shutdown();
        // The casts hold because each Executor field is built by an Executors factory method that
        // returns an ExecutorService.
        ExecutorUtils.shutdown(
                (ExecutorService)FAST_TIMER_JOB_PROCESSOR,
                (ExecutorService)SEQUENTIAL_IO_JOB_PROCESSOR
                );
        ExecutorUtils.shutdownNow((ExecutorService)NETWORK_IO_PROCESSOR);
    }

}
