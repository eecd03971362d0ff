/*
 * Traces work handed to JVM executors. submit stores the task's class name on the current context
 * as the transaction name. execute records an async-call profile entry under new caller and callee
 * ids and registers the context in TransactionMap under the task's identity hash. wrap puts
 * runnables in a RunnableWrapper. profileMessage reads the name that submit wrote, so a submit on
 * the same thread before execute decides the message.
 */
package aries.runtime.tracer.proxy;

import aries.base.config.ConfigCache;
import aries.base.context.InternalContext;
import aries.base.context.InternalContextRegistry;
import aries.base.context.TransactionMap;
import aries.base.log.Logger;
import aries.base.profile.IJvmExecutorService;
import aries.base.tracer.AgentText;
import aries.lang.profile.PiAsyncCall;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.ProfileUtil;
import aries.runtime.tracer.wrap.RunnableWrapper;

public class JvmExecutorServiceProxy implements IJvmExecutorService {
    private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();

    private ActiveObject getActiveObject(InternalContext context) {
        // A live active object from the meter takes precedence over the one stored on the context.
        if (activeObjectMeter.isAlive()) {
            return activeObjectMeter.getOrNull();
        }
        return (ActiveObject) context.activeObject;
    }

    private void addProfile(ActiveObject ao, InternalContext context) {
        if (ao == null) {
            return;
        }

        long startTime = ProfileUtil.calcStartTimeToLong(ao.startTime);

        long cpuTime = ProfileUtil.calcReactiveCpuTime(ao.startCpu);

        PiAsyncCall pAsyncCall = new PiAsyncCall(startTime, cpuTime, context.callee,
                profileMessage(context) + (ConfigCache.getBoolean("_dev_log") ? (" (" + context.callee + ")") : ""));
        
        if (ConfigCache.getBoolean("collect_reactive_elapsed_time")) {
            context.profileAsyncCall.put(pAsyncCall.calleeId, pAsyncCall);
        }

        allowMessage(pAsyncCall, ao);
    }

    private void allowMessage(PiAsyncCall pAsyncCall, ActiveObject ao) {
        // If submit stored no name but _dev_log added its suffix, the message starts with a space,
        // so no profile is added.
        if (!pAsyncCall.message.isEmpty() && !pAsyncCall.message.startsWith(" ")) {
            ProfileUtil.addProfile(ao, pAsyncCall);
        }
    }

    @Override
    public void execute(int hash, String method, Object thiz) {
        if (thiz == null)
            return;

        // Tasks whose toString starts with "aries." are skipped, so the agent's own tasks are not
        // traced.
        if (thiz.toString().startsWith("aries."))
            return;

        AgentText.addMethod(hash, method);

        InternalContext context = InternalContextRegistry.getContext();
        if (context == null) {
            return;
        }
        
        int key = System.identityHashCode(thiz);
        // An already registered task keeps its first registration.
        if (TransactionMap.get(key) != null) {
            return;
        }

        try {
            context.generateCallerAndCallee();
            ActiveObject ao = getActiveObject(context);
            addProfile(ao, context);

            TransactionMap.put(key, (byte) 0, context);
        } catch (Throwable thr) {
            // On failure the map entry is dropped so that a partial registration does not remain.
            Logger.info("B026", thr);
            TransactionMap.remove(key);
        }
    }

    @Override
    public Runnable wrap(Runnable runnable) {
        if (runnable == null) {
            return null;
        }

        String threadName = Thread.currentThread().getName().toLowerCase();
        String runnableClass = runnable.getClass().getName();

        // The original runnable is returned for threads whose lowercased name matches, and for
        // runnables whose class name contains ScheduledThreadPoolExecutor.
        if (threadName.contains("jennifer") || runnableClass.contains("ScheduledThreadPoolExecutor")) {
            return runnable;
        }

        return new RunnableWrapper(runnable);
    }

    @Override
    public void submit(Object thiz) {
        if (thiz == null) {
            return;
        }

        if (thiz.toString().startsWith("aries.")) {
            return;
        }

        InternalContext context = InternalContextRegistry.getContext();
        if (context == null) {
            return;
        }

        context.transactionName = thiz.getClass().getName();
    }

    private String profileMessage(InternalContext context) {
        if (context == null || context.transactionName == null) {
            return "";
        }

        // Text from the last "$$" onward is removed, so "com.app.Job$$Lambda$5" gives
        // "com.app.Job".
        if (context.transactionName.contains("$$")) {
            StringBuilder sb = new StringBuilder();
            sb.append(context.transactionName, 0, context.transactionName.lastIndexOf("$$"));
            return sb.toString();
        }

        return context.transactionName;
    }
}
