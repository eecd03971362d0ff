/*
 * Tracks a reactive web-client call as a transaction through one shared singleton. start registers
 * method text, resolves a display name, builds an ActiveObject through TransactionHelper and opens
 * it in ActiveObjectMeter under the object's thread. end closes that entry, possibly from another
 * thread, fills in missing identity from the context, measures times and hands the result to the
 * profile sender, the XView sender and statistics. The meter entry opened by start is what end
 * looks up.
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
import aries.util.IdGen;

public class ReactiveWebClientTransaction implements Transaction {
    private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();
    private final AgentThroughputMeter agentThroughputMeter = AgentThroughputMeter.getInstance();
    private final TransactionNameResolver transactionNameResolver = TransactionNameResolver.getInstance();
    private final TransactionHelper helper = TransactionHelper.getInstance();

    private ReactiveWebClientTransaction() {}

    private static class SingletonHelper {
        private static final ReactiveWebClientTransaction INSTANCE = new ReactiveWebClientTransaction();
    }

    public static ReactiveWebClientTransaction getInstance() {
        return SingletonHelper.INSTANCE;
    }

    @Override
    public ActiveObject start(TransactionContext context) {

        // Both the original descriptor and the resolved name are registered as text keyed by their
        // hashes, so later records can refer to either by hash.
        AgentText.addMethod(context.getOriginHash(), context.getOriginFullDescriptor());
        String transactionName = transactionNameResolver.replaceTransactionName(context.getOriginFullDescriptor());
        AgentText.addMethod(HashUtil.hash(transactionName), transactionName);
        ActiveObject activeObject = helper.createActiveObject(context);
        // The key is the thread stored in the active object, and end finds the entry only by
        // closing on a thread, so this key decides where end can find it.
        activeObjectMeter.open(activeObject.thread, activeObject);
        helper.pushThreadProfile(context.getOriginHash(), activeObject);
        helper.addProfileOriginalTransactionName(activeObject, context.getOriginFullDescriptor());
        transactionNameResolver.settingAndSendTransactionName(activeObject, transactionName);
        helper.checkIgnoreJdbcTraceUrl(activeObject);
        helper.addProfileForCurrentThread(activeObject);
        helper.enableGuidFromTxid(activeObject);
        agentThroughputMeter.arrived();
        PlatformObjectCounter.setActiveServiceName(activeObject.serviceName);
        activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.INITIALIZED;

        return activeObject;
    }

    @Override
    public void end(TransactionContext context) {
        long elapsedTime = 0L;
        int cpuTime = 0;
        Thread currentThread = null;
        ActiveObject activeObject = null;
        long now = 0L;
        try {
            currentThread = Thread.currentThread();
            InternalContext internalContext = (InternalContext) context.getInternalContext();
            // The entry is first closed by the current thread. If that finds nothing, the lookup
            // falls back to the thread held in the context's internal context. If neither yields
            // an object, the method returns and nothing is reported.
            activeObject = (ActiveObject) activeObjectMeter.close(currentThread);
            if (activeObject == null) {
                if (internalContext == null) {
                    return;
                }
                currentThread = internalContext.thread;
                activeObject = (ActiveObject) activeObjectMeter.close(currentThread);
                if (activeObject == null) {
                    return;
                }
            }

            if (internalContext != null) {
                if (internalContext.activeObject != null) {
                    ActiveObject ao = (ActiveObject) internalContext.activeObject;
                    // A zero txid counts as unset, so the id of the context's own active object is
                    // inherited. When the service name is the logResponse descriptor, it is
                    // replaced the same way and its hash recomputed to match.
                    if (activeObject.txid == 0L) {
                        activeObject.txid = ao.txid;
                    }
                    if ("ExchangeFunctions$DefaultExchangeFunction.logResponse()V".equals(activeObject.serviceName)) {
                        activeObject.serviceName = ao.serviceName;
                        activeObject.serviceHash = HashUtil.hash(activeObject.serviceName);
                        activeObject.serviceNameChanged = true;
                    }
                }
            }

            // If no id was inherited, a fresh one is drawn from IdGen.
            if (activeObject.txid == 0L) {
                activeObject.txid = IdGen.nextLong();
            }
            // With lazy URL checks on, an ignored service name only marks the object and returns.
            // The finally block still releases it, but no profile or statistics are sent.
            if (ConfigCache.getBoolean("ignore_url_lazy_check")
                    && IgnoreStrategy.ignore(activeObject.serviceName, IgnoreStrategy.GetBy.NAME)) {
                activeObject.ignoreJdbcTrace = true;
                return;
            }
            now = System.currentTimeMillis();
            elapsedTime = helper.revisionTime(now - activeObject.startTime);
            cpuTime = helper.revisionTime(ProfileUtil.calculateProfileTransactionCpuTime(activeObject.startCpu));

            // An async-call record in the context overrides the wall-clock elapsed time computed
            // above and adds its data to the profile. CPU time stays as measured here.
            if (context.webClientAsyncCall != null) {
                elapsedTime = context.webClientAsyncCall.elapsedTime;
                ProfileUtil.addProfile(activeObject, context.webClientAsyncCall);

            }

            helper.log(activeObject.activeServiceStatusCode, helper.createMessageOrNull(activeObject, elapsedTime, activeObjectMeter.size()));
            // A non-null leak report is attached as a profile error with a fixed code.
            String message = LeakChecker.check(activeObject.leaks);
            if (message != null) {
                ActiveObjectErrorRaiser.addProfileError(activeObject, message,
                        (short) 2003);
            }
            // Only named services are summarized, profiled and counted. The throughput meter takes
            // the elapsed time from the XView record rather than the local value.
            if (activeObject.serviceName != null) {
                helper.repeatSqlSummary(activeObject);
                helper.popThreadProfile(activeObject, elapsedTime, cpuTime);
                helper.raiseThrowable(activeObject, context.getThrowable(), ConfigCache.getBoolean("enable_service_exception_event"), ThrowableStrategy.By.NON_SERVLET);
                ProfileSender.enqueueSending(activeObject, elapsedTime);
                TransactionMarshalData xviewPointRecord = helper.sendXViewPoint((byte) 3, activeObject, now, elapsedTime, cpuTime);
                agentThroughputMeter.serviced(xviewPointRecord.getElapsedTime());

                StatisticProcessor.addApplication(xviewPointRecord);
            }
        } catch (Throwable thr) {
            // On failure the entry for currentThread, which may be the fallback thread, is closed
            // again so it does not stay open in the meter.
            Logger.info("I001", thr);
            activeObjectMeter.close(currentThread);
        } finally {
            // This runs on every exit path, including the early returns, with activeObject
            // possibly null and the times still zero.
            helper.releaseActiveService(activeObject, elapsedTime, cpuTime);
        }
    }
}
