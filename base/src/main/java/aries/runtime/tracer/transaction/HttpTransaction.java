/*
 * Closes a servlet request's transaction on the calling thread, taking the request, response and
 * throwable directly instead of a TransactionContext. After closing, it computes times, logs and
 * checks leaks, then runs serviceAdapterEnd for every record that passes the ignore check.
 * Exception reporting follows the Config.enable_service_exception_event field with the SERVLET
 * strategy. The view-point data is built from the request and response; releaseActiveService runs
 * in finally on every path.
 */
package aries.runtime.tracer.transaction;

import aries.base.HttpServletRequest;
import aries.base.HttpServletResponse;
import aries.base.LeakChecker;
import aries.base.config.Config;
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
import aries.runtime.tracer.service.TransactionMarshalData;

/**
 * Unlike the other closers, this class does not implement Transaction.
 */
public class HttpTransaction {

    /**
     * Built eagerly when the class is initialized.
     */
    private static final HttpTransaction INSTANCE = new HttpTransaction();
    private final ActiveObjectMeter activeObjectMeter;
    private final AgentThroughputMeter agentThroughputMeter;
    private final TransactionHelper helper;

    private HttpTransaction() {
        activeObjectMeter = ActiveObjectMeter.getInstance();
        agentThroughputMeter = AgentThroughputMeter.getInstance();

        helper = TransactionHelper.getInstance();
    }

    public static HttpTransaction getInstance() {
        return HttpTransaction.INSTANCE;
    }

    /**
     * Package-private, so it can be called only from classes in this package.
     */
    void end(HttpServletRequest request, HttpServletResponse response, Throwable throwable) {
        // Zero times and a null object reach releaseActiveService in finally if end exits early.
        long responseTime = 0;
        int cpuTime = 0;
        Thread currentThread = null;
        ActiveObject activeObject = null;

        try {
            currentThread = Thread.currentThread();
            // Only the calling thread is tried; null means nothing was opened here.
            activeObject = (ActiveObject) activeObjectMeter.close(currentThread);
            if (activeObject == null) {
                return;
            }

            // An ignored name only sets ignoreJdbcTrace; serviceAdapterEnd and all reporting are
            // skipped.
            if (ConfigCache.getBoolean("ignore_url_lazy_check")
                    && IgnoreStrategy.ignore(activeObject.serviceName, IgnoreStrategy.GetBy.NAME)) {
                activeObject.ignoreJdbcTrace = true;
                return;
            }

            final long endTime = System.currentTimeMillis();
            // Elapsed wall-clock milliseconds, adjusted by revisionTime; for example start 100 and
            // end 180 pass 80.
            responseTime = helper.revisionTime(endTime - activeObject.startTime);
            cpuTime = helper.revisionTime(ProfileUtil.calculateProfileTransactionCpuTime(activeObject.startCpu));

            helper.log(activeObject.activeServiceStatusCode, helper.createMessageOrNull(activeObject, responseTime, activeObjectMeter.size()));
            final String leak = LeakChecker.check(activeObject.leaks);
            // A non-null leak report is attached with error code 2003.
            if (leak != null) {
                ActiveObjectErrorRaiser.addProfileError(activeObject, leak, (short) 2003);
            }

            // Runs before the service-name check, so the adapter end step happens even when
            // nothing is sent.
            helper.serviceAdapterEnd(request, response, activeObject, throwable);

            if (activeObject.serviceName != null) {
                helper.repeatSqlSummary(activeObject);

                helper.popThreadProfile(activeObject, responseTime, cpuTime);

                // Reads the static config field rather than a ConfigCache lookup, and uses the
                // SERVLET strategy.
                helper.raiseThrowable(activeObject, throwable, Config.enable_service_exception_event, ThrowableStrategy.By.SERVLET);

                ProfileSender.enqueueSending(activeObject, responseTime);

                // send... XVP
                final TransactionMarshalData transactionMarshalData = helper.sendXViewPoint(request, response, activeObject, endTime, responseTime, cpuTime);
                // Throughput is credited with the elapsed time from the marshal data built from
                // the request and response.
                agentThroughputMeter.serviced(transactionMarshalData.getElapsedTime());
                StatisticProcessor.addApplication(transactionMarshalData);
            }
        } catch (Throwable e) {
            Logger.info("I001", e);
            // The failure is logged and the meter closed again for the calling thread.
            activeObjectMeter.close(currentThread);
        } finally {
            // Runs on every path, with activeObject null when no record existed.
            helper.releaseActiveService(activeObject, responseTime, cpuTime);
        }
    }
}
