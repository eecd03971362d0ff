/*
 * Holds the control module's dedicated executors, one per kind of job. All are single-threaded
 * except the two-thread worker pool, so jobs on each of the others run one at a time; two of them
 * are schedulers for directory modification work. shutdownNowAll passes the data server connecting
 * executor to ExecutorUtils.shutdown and every other executor to ExecutorUtils.shutdownNow.
 */
package aries.control;

import aries.base.util.AgentThreadFactory;
import aries.nio.ExecutorUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ControlModuleExecutors {

    private ControlModuleExecutors() { }

    /**
     * Only this executor and the data server connecting thread ask for maximum thread priority;
     * the others are created without a priority argument.
     */
    public static final ExecutorService MODULE_PROCESSOR                          = Executors.newSingleThreadExecutor(AgentThreadFactory.createFactory("ControlModuleProcessor", Thread.MAX_PRIORITY));
    public static final ExecutorService REDEFINE_PROCESSOR                        = Executors.newSingleThreadExecutor(AgentThreadFactory.createFactory("RedefineProcessor"));

    public static final ExecutorService DATA_SERVER_CONNECTING_PROCESSOR          = Executors.newSingleThreadExecutor(AgentThreadFactory.createFactory("DataServerConnectingThread", Thread.MAX_PRIORITY));
    /**
     * Two threads, so up to two worker jobs run at once. InstanceIdProcessor's save retry loop
     * holds one of them until a save succeeds.
     */
    public static final ExecutorService WORKER_PROCESSOR                          = Executors.newFixedThreadPool(2, AgentThreadFactory.createFactory("WorkerProcessor"));

    public static final ExecutorService EXTRACT_DEPLOY_TARGET_PROCESSOR           = Executors.newSingleThreadExecutor(AgentThreadFactory.createFactory("ExtractDeployTargetProcessor"));
    public static final ExecutorService DIRECTORY_MODIFICATION_SENDER             = Executors.newSingleThreadExecutor(AgentThreadFactory.createFactory("DirectoryModificationSender"));
    public static final ScheduledExecutorService DIRECTORY_MODIFICATION_PROCESSOR_START_STOPPER = Executors.newSingleThreadScheduledExecutor(AgentThreadFactory.createFactory("DirectoryModificationProcessorStartStopper"));
    /**
     * Unlike the others this field is not final, so the scheduler can be swapped at runtime.
     * shutdownNowAll stops whichever instance the field holds at that moment.
     */
    public static ScheduledExecutorService DIRECTORY_MODIFICATION_PROCESSOR               = Executors.newSingleThreadScheduledExecutor(AgentThreadFactory.createFactory("DirectoryModificationProcessor"));

    public static final ExecutorService NETWORK_ENCRYPTION_PROCESSOR              = Executors.newSingleThreadExecutor(AgentThreadFactory.createFactory("SequentialNetworkEncryptionProcessor"));

    public static final ExecutorService METHOD_PERFORMANCE_SAMPLER                = Executors.newSingleThreadExecutor(AgentThreadFactory.createFactory("MethodPerformanceSampler(C)"));

    public static void shutdownNowAll() {
        ExecutorUtils.shutdown(
            DATA_SERVER_CONNECTING_PROCESSOR
        );

        ExecutorUtils.shutdownNow(
            MODULE_PROCESSOR,
            REDEFINE_PROCESSOR,
            EXTRACT_DEPLOY_TARGET_PROCESSOR,
            DIRECTORY_MODIFICATION_PROCESSOR_START_STOPPER,
            DIRECTORY_MODIFICATION_PROCESSOR,
            DIRECTORY_MODIFICATION_SENDER,
            WORKER_PROCESSOR,
            NETWORK_ENCRYPTION_PROCESSOR,
            METHOD_PERFORMANCE_SAMPLER
        );
    }

}
