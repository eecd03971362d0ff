/*
 * Closes a transaction that was opened on the calling thread, with no fallback to another thread;
 * the context supplies only the throwable. After closing, it computes response and CPU time, logs
 * and checks leaks. When a service name is set, it also pops the thread profile, raises the
 * exception, queues the profile and records throughput and statistics. releaseActiveService runs
 * in finally on every path.
 */
package aries.runtime.tracer.transaction;

import aries.base.LeakChecker;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.statistic.StatisticProcessor;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectErrorRaiser;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.AgentThroughputMeter;
import aries.runtime.tracer.ProfileSender;
import aries.runtime.tracer.ProfileUtil;
import aries.runtime.tracer.service.IgnoreStrategy;
import aries.runtime.tracer.service.ThrowableStrategy;
import aries.runtime.tracer.service.TransactionContext;
import aries.runtime.tracer.service.TransactionMarshalData;

public class BatchTransaction implements Transaction {

    /**
     * Built eagerly when the class is initialized.
     */
    private static final BatchTransaction INSTANCE = new BatchTransaction();
    private final ActiveObjectMeter activeObjectMeter;
    private final AgentThroughputMeter agentThroughputMeter;
    private final TransactionHelper helper;

    private BatchTransaction() {
        activeObjectMeter = ActiveObjectMeter.getInstance();
        agentThroughputMeter = AgentThroughputMeter.getInstance();

        helper = TransactionHelper.getInstance();
    }

    public static BatchTransaction getInstance() {
        return BatchTransaction.INSTANCE;
    }

    @Override
    public void end(TransactionContext transactionContext) {
        // Zero times and a null object reach releaseActiveService in finally if end exits early.
        long responseTime = 0;
        int cpuTime = 0;
        Thread currentThread = null;
        ActiveObject activeObject = null;
        try {
            currentThread = Thread.currentThread();
            // Null means no record was opened on this thread, and end returns without reporting.
            activeObject = (ActiveObject) activeObjectMeter.close(currentThread);
            if (activeObject == null) {
                return;
            }

            // An ignored name only sets ignoreJdbcTrace and skips reporting; finally still
            // releases with zero times.
            if (ConfigCache.getBoolean("ignore_url_lazy_check")
                    && IgnoreStrategy.ignore(activeObject.serviceName, IgnoreStrategy.GetBy.NAME)) {
                activeObject.ignoreJdbcTrace = true;
                return;
            }

            final long endTime = System.currentTimeMillis();
            // Elapsed wall-clock milliseconds, adjusted by revisionTime; for example start 2000
            // and end 2300 pass 300.
            responseTime = helper.revisionTime(endTime - activeObject.startTime);
            cpuTime = helper.revisionTime(ProfileUtil.calculateProfileTransactionCpuTime(activeObject.startCpu));

            helper.log(activeObject.activeServiceStatusCode, helper.createMessageOrNull(activeObject, responseTime, activeObjectMeter.size()));
            final String leak = LeakChecker.check(activeObject.leaks);
            // A non-null leak report is attached with error code 2003.
            if (leak != null) {
                ActiveObjectErrorRaiser.addProfileError(activeObject, leak, (short) 2003);
            }

            // Without a service name nothing is sent or counted as serviced.
            if (activeObject.serviceName != null) {
                helper.repeatSqlSummary(activeObject);

                helper.popThreadProfile(activeObject, responseTime, cpuTime);

                helper.raiseThrowable(activeObject, transactionContext.getThrowable(), ConfigCache.getBoolean("enable_service_exception_event"), ThrowableStrategy.By.NON_SERVLET);

                ProfileSender.enqueueSending(activeObject, responseTime);

                // send... XVP
                final TransactionMarshalData transactionMarshalData = helper.sendXViewPoint((byte) 3, activeObject, endTime, responseTime, cpuTime);
                // Throughput is credited with the marshal data's elapsed time.
                agentThroughputMeter.serviced(transactionMarshalData.getElapsedTime());
                StatisticProcessor.addApplication(transactionMarshalData);
            }
        } catch (Throwable e) {
            // The failure is logged and the meter closed again for the calling thread.
            Logger.info("I001", e);
            activeObjectMeter.close(currentThread);
        } finally {
            // Runs on every path, with activeObject null when no record existed.
            helper.releaseActiveService(activeObject, responseTime, cpuTime);
        }
    }
}
