/*
 * Starts a traced asynchronous transaction when a runnable runs under reactive tracing, continuing
 * an existing InternalContext. start0 derives a "+async" name and builds an ActiveObject from the
 * context's callee and caller ids. It registers that object with the shared ActiveObjectMeter for
 * the current thread, pushes the root profile step and publishes the name. It then rewrites the
 * passed InternalContext in place with the new ids, name and thread, and hands it to
 * InternalContextRegistry.swap together with the txid it had before. Names rejected by
 * IgnoreStrategy stop early with ignoreJdbcTrace set, and the context is left with only its thread
 * updated.
 */
package aries.runtime.reactive;

import aries.base.PlatformObjectCounter;
import aries.base.config.ConfigCache;
import aries.base.context.InternalContext;
import aries.base.context.InternalContextRegistry;
import aries.base.profile.IReactiveRunnable;
import aries.base.tracer.AgentText;
import aries.core.ActiveServiceStatusCodeDef;
import aries.lang.profile.PiMethod;
import aries.runtime.AgentElapsedTimeCalculator;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.ProfileUtil;
import aries.runtime.tracer.service.IgnoreStrategy;
import aries.util.HashUtil;

public class ReactorRunnableTrace implements IReactiveRunnable {

    private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();

    /**
     * Returns the ActiveObject from start0, including the partly filled one produced for ignored
     * names.
     */
    public Object start(int methodId, String className, Object runnable, InternalContext traceContext) {
        return start0(methodId, runnable, traceContext);
    }

    /**
     * The root PiMethod uses the method id with zero offsets, and it is kept as threadProfileItem
     * as well as on the profile stack.
     */
    void pushThreadProfile(int methodId, ActiveObject active) {
        PiMethod step = new PiMethod(methodId, 0, 0, true);
        active.pushProfile(step);
        active.threadProfileItem = step;
    }

    /**
     * Example: "GET /a" becomes "GET /a+async"; "GET /a+async" stays as is; a null or empty name
     * with a runnable of class com.x.Task becomes "com.x.Task+async"; with neither a name nor a
     * runnable the result is "+async".
     */
    private String appendTransactionName(String transactionName, Object runnable) {
        if (transactionName != null && transactionName.contains("+async")) {
            return transactionName;
        }

        if (transactionName == null || transactionName.isEmpty()) {
            transactionName = runnable != null ? runnable.getClass().getName() : "";
        }
        return transactionName + "+async";
    }

    private ActiveObject start0(int methodId, Object runnable, InternalContext traceContext) {
        String transactionName = appendTransactionName(traceContext.transactionName, runnable);
        // The name is registered under its hash before the ignore check, so its text is sent even
        // for ignored transactions.
        AgentText.addMethod(HashUtil.hash(transactionName), transactionName);
        ActiveObject activeService = createActiveObject(traceContext);
        // With lazy checking off, an ignored name returns right after the ids are copied, before
        // any thread, timing, meter or registry update.
        if (ConfigCache.getBoolean("ignore_url_lazy_check") == false) {
            if (IgnoreStrategy.ignore(transactionName, IgnoreStrategy.GetBy.NAME)) {
                activeService.ignoreJdbcTrace = true;
                return activeService;
            }
        }


        activeService.activeServiceStatusCode = ActiveServiceStatusCodeDef.INITIALIZING;

        activeService.thread = Thread.currentThread();
        activeService.threadHash = activeService.thread.hashCode();
        activeService.startCpu = ProfileUtil.getCurrentThreadCpuTime();
        activeService.startTime = System.currentTimeMillis();
        activeService.startTimeMarkOrNull = AgentElapsedTimeCalculator.INSTANCE.getCurrentMark();

        activeObjectMeter.open(activeService.thread, activeService);
        pushThreadProfile(methodId, activeService);
        settingAndSendTransactionName(activeService, transactionName);

        ProfileUtil.addProfile("[Current Thread] " + activeService.thread.getName());

        // The previous txid is captured before the context is overwritten because swap needs both
        // the updated context and the old id.
        long beforeTxid = traceContext.txid;
        // Requires a non-null runnable at this point, since its hashCode is taken.
        traceContext.initReactive(runnable.hashCode());
        traceContext.txid = activeService.txid;
        traceContext.guid = activeService.guid;
        traceContext.transactionName = activeService.serviceName;
        traceContext.caller = activeService.asyncCallerIdOrN1;
        traceContext.activeObject = activeService;
        traceContext.thread = Thread.currentThread();

        InternalContextRegistry.swap(traceContext, beforeTxid);

        PlatformObjectCounter.setActiveServiceName(activeService.serviceName);

        activeService.activeServiceStatusCode = ActiveServiceStatusCodeDef.INITIALIZED;
        return activeService;
    }

    /**
     * txid and caller are copied only when the context holds a value other than -1, which is
     * treated here as absent; otherwise ActiveObject keeps its own defaults.
     */
    private ActiveObject createActiveObject(InternalContext internalContext) {
        ActiveObject activeService = new ActiveObject(ConfigCache.getInt("profile_max_size"));
        internalContext.thread = Thread.currentThread();

        if (internalContext.callee != -1L) {
            activeService.txid = internalContext.callee;
        }

        if (internalContext.caller != -1L) {
            activeService.asyncCallerIdOrN1 = internalContext.caller;
        }
        return activeService;
    }


    public void settingAndSendTransactionName(ActiveObject activeService, String transactionName) {
        if (activeService == null) {
            return;
        }
        activeService.serviceName = transactionName;
        activeService.serviceHash = HashUtil.hash(activeService.serviceName);
        // The name text is sent here only when it is not configured to travel with the active
        // service itself.
        if (ConfigCache.getBoolean("send_transaction_name_on_active_service") == false) {
            AgentText.addServiceName(activeService.serviceHash, activeService.serviceName);
        }
    }
}
