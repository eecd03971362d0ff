/*
 * Tracks a reactive transaction whose start and end may run on different threads, using the shared
 * meter, resolver and helper singletons. start builds an ActiveObject from the context and opens
 * it under the object's own thread. It also registers the origin and combined names as hashed
 * text, pushes the thread profile and counts an arrival. end must follow start: it closes the
 * record for the calling thread or else for the thread in the internal context. It then computes
 * times, logs and checks leaks, and reports profile, exception and summary data only when a
 * service name is set.
 */
package aries.runtime.tracer.transaction;

import aries.base.LeakChecker;
import aries.base.PlatformObjectCounter;
import aries.base.config.ConfigCache;
import aries.base.context.InternalContext;
import aries.base.log.Logger;
import aries.base.statistic.StatisticProcessor;
import aries.base.tracer.AgentText;
import aries.core.ActiveServiceStatusCodeDef;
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
import aries.runtime.tracer.service.TransactionNameResolver;
import aries.util.HashUtil;

public class ReactiveTransaction implements Transaction {

    private final ActiveObjectMeter activeObjectMeter;
    private final AgentThroughputMeter agentThroughputMeter;
    private final TransactionNameResolver transactionNameResolver;
    private final TransactionHelper helper;

    private ReactiveTransaction() {
        activeObjectMeter = ActiveObjectMeter.getInstance();
        agentThroughputMeter = AgentThroughputMeter.getInstance();
        transactionNameResolver = TransactionNameResolver.getInstance();

        helper = TransactionHelper.getInstance();
    }

    /**
     * Holder idiom: the instance is created when getInstance first loads this nested class, and
     * JVM class initialization runs that only once.
     */
    private static class SingletonHelper {
        private static final ReactiveTransaction INSTANCE = new ReactiveTransaction();
    }

    public static ReactiveTransaction getInstance() {
        return ReactiveTransaction.SingletonHelper.INSTANCE;
    }

    @Override
    public ActiveObject start(TransactionContext transactionContext) {
        // Registers the origin descriptor text under the same hash later passed to
        // pushThreadProfile.
        AgentText.addMethod(transactionContext.getOriginHash(), transactionContext.getOriginFullDescriptor());

        final String originTransactionName = ((InternalContext) transactionContext.getInternalContext()).transactionName;
        // Combines the name stored in the internal context with this call's full descriptor, and
        // registers the result under its own hash.
        final String transactionName = helper.appendTransactionName(originTransactionName, transactionContext.getFullDescriptor());
        AgentText.addMethod(HashUtil.hash(transactionName), transactionName);

        final ActiveObject activeObject = helper.createActiveObject(transactionContext);
        // Keyed by activeObject.thread, which end reaches through the calling thread or the
        // context's thread.
        activeObjectMeter.open(activeObject.thread, activeObject);
        helper.pushThreadProfile(transactionContext.getOriginHash(), activeObject);

        helper.addProfileOriginalTransactionName(activeObject, transactionContext.getOriginFullDescriptor());

        //recordTransactionName
        transactionNameResolver.settingAndSendTransactionName(activeObject, transactionName);

        helper.checkIgnoreJdbcTraceUrl(activeObject);

        // init Profile for current thread
        helper.addProfileForCurrentThread(activeObject);

        helper.enableGuidFromTxid(activeObject);

        // Counts an arrival; end pairs it with serviced(...) only when a service name is set.
        agentThroughputMeter.arrived();
        PlatformObjectCounter.setActiveServiceName(activeObject.serviceName);
        // Status becomes INITIALIZED last, after the object is opened, named and counted.
        activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.INITIALIZED;
        return activeObject;
    }

    @Override
    public void end(TransactionContext transactionContext) {
        // Zero times and a null object reach releaseActiveService in finally whenever end exits
        // before timing.
        long responseTime = 0;
        int cpuTime = 0;
        Thread currentThread = null;
        ActiveObject activeObject = null;

        try {
            currentThread = Thread.currentThread();
            final InternalContext internalContext = (InternalContext) transactionContext.getInternalContext();
            // The calling thread is tried first; null means no record was opened for it.
            activeObject = (ActiveObject) activeObjectMeter.close(currentThread);
            // the transaction may have been opened on the thread recorded in the context
            if (activeObject == null) {
                if (internalContext == null) {
                    return;
                }
                // Falls back to the context's thread; currentThread is reassigned so the catch
                // block closes that same thread.
                currentThread = internalContext.thread;
                activeObject = (ActiveObject) activeObjectMeter.close(currentThread);
                if (activeObject == null) {
                    return;
                }
            }
            // With lazy ignore checking on, an ignored name only sets ignoreJdbcTrace and skips
            // reporting; finally still releases with zero times.
            if (ConfigCache.getBoolean("ignore_url_lazy_check")
                    && IgnoreStrategy.ignore(activeObject.serviceName, IgnoreStrategy.GetBy.NAME)) {
                activeObject.ignoreJdbcTrace = true;
                return;
            }

            final long endTime = System.currentTimeMillis();
            // Elapsed milliseconds are narrowed to int before revisionTime; for example start 1000
            // and end 1400 pass 400, while a span over Integer.MAX_VALUE would wrap.
            responseTime = helper.revisionTime((int) (endTime - activeObject.startTime));
            cpuTime = helper.revisionTime(ProfileUtil.calculateProfileTransactionCpuTime(activeObject.startCpu));

            // The meter size goes into the log message with the response time; the message may be
            // null.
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
                // Throughput is credited with the marshal data's elapsed time, not with
                // responseTime directly.
                agentThroughputMeter.serviced(transactionMarshalData.getElapsedTime());
                StatisticProcessor.addApplication(transactionMarshalData);
            }
        } catch (Throwable e) {
            // Any failure is logged and the meter closed again for the thread last tried.
            Logger.info("I001", e);
            activeObjectMeter.close(currentThread);
        } finally {
            // Runs on every path; activeObject is null when neither thread had a record.
            helper.releaseActiveService(activeObject, responseTime, cpuTime);
        }
    }
}
