/*
 * Carries tracing across an asynchronous service hand-off. constructor runs on the submitting
 * thread: it creates caller and callee ids, records an async-call profile entry, and registers the
 * current context in TransactionMap under the object's identity hash. start runs later, takes that
 * entry out, and builds an AsyncServiceContext whose active object is renamed to the callee id.
 * end closes that transaction and the context. The callee id links the three steps, because
 * collectReactiveElapsedTime finds the profile entry by the transaction id that swapContext set.
 */
package aries.runtime.tracer.proxy;

import aries.base.config.ConfigCache;
import aries.base.context.InternalContext;
import aries.base.context.InternalContextRegistry;
import aries.base.context.TransactionMap;
import aries.base.log.Logger;
import aries.base.profile.IAsyncService;
import aries.base.tracer.AgentText;
import aries.lang.profile.PiAsyncCall;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectErrorRaiser;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.AsyncServiceContext;
import aries.runtime.tracer.DummyServiceContext;
import aries.runtime.tracer.ProfileUtil;
import aries.runtime.tracer.ServiceContext;
import aries.runtime.tracer.service.TransactionContext;
import aries.runtime.tracer.transaction.TransactionResolver;

public class AsyncServiceProxy implements IAsyncService {
    private final TransactionResolver transactionResolver = TransactionResolver.getInstance();
    private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();

    @Override
    public void constructor(int hash, String txname, Object thiz) {
        InternalContext context = InternalContextRegistry.getContext();
        if (context == null) {
            return;
        }
        
        int key = System.identityHashCode(thiz);
        // An object that is already registered keeps its first registration, and no second profile
        // entry is made.
        if (TransactionMap.get(key) != null) {
            return;
        }

        context.generateCallerAndCallee();
        ActiveObject ao = getActiveObject(context);
        addProfile(ao, context, thiz);

        TransactionMap.put(key, (byte) 0, context);
    }

    private ActiveObject getActiveObject(InternalContext context) {
        // A live active object from the meter takes precedence over the one stored on the context.
        if (activeObjectMeter.isAlive()) {
            return activeObjectMeter.getOrNull();
        }
        return (ActiveObject) context.activeObject;
    }

    private void addProfile(ActiveObject ao, InternalContext context, Object thiz) {
        if (ao == null) {
            return;
        }

        long startTime = ProfileUtil.calcStartTimeToLong(ao.startTime);

        long cpuTime = ProfileUtil.calcReactiveCpuTime(ao.startCpu);

        PiAsyncCall pAsyncCall = new PiAsyncCall(startTime, cpuTime, context.callee,
                profileMessage(thiz) + (ConfigCache.getBoolean("_dev_log") ? (" (" + context.callee + ")") : ""));

        if (ConfigCache.getBoolean("collect_reactive_elapsed_time")) {
            // Kept under the callee id so that collectReactiveElapsedTime can find the entry at
            // end.
            context.profileAsyncCall.put(pAsyncCall.calleeId, pAsyncCall);
        }

        allowMessage(pAsyncCall, ao);
    }

    private void allowMessage(PiAsyncCall pAsyncCall, ActiveObject ao) {
        // If the class name was empty but _dev_log added its suffix, the message starts with a
        // space, so that case is not profiled either.
        if (!pAsyncCall.message.isEmpty() && !pAsyncCall.message.startsWith(" ")) {
            ProfileUtil.addProfile(ao, pAsyncCall);
        }
    }


    @Override
    public Object start(int hash, String txname, Object thiz) {
        try {
            // Every throwable is logged and turned into null, so the instrumented code continues.
            return start0(hash, txname, thiz);
        } catch (Throwable thr) {
            Logger.info("B024", thr);
        }
        return null;
    }

    private Object start0(int hash, String txname, Object thiz) {

        AgentText.addMethod(hash, txname);

        int key = System.identityHashCode(thiz);
        ServiceContext ctx = null;
        TransactionMap.ID tid = null;

        try {
            tid = TransactionMap.get(key);
            if (tid == null) {
                // With no prior constructor registration there is no context to continue, so
                // nothing is traced.
                return null;
            }

            InternalContext context = tid.internalContext;

            ctx = (ServiceContext) internalService(hash, txname, context);

            swapContext(tid, ctx);
        } catch (Throwable thr) {
            Logger.info("B024", thr);
            return null;
        } finally {
            // Removal happens on every path, including failures, so each registration is used by
            // at most one start.
            TransactionMap.remove(key);
        }

        return ctx;
    }


    public Object internalService(int hash, String txname, InternalContext context) {
        try {
            // With no live active object on this thread, a new transaction is begun as
            // ASYNC_START. Otherwise the context's existing active object is shared.
            if (activeObjectMeter.isDead()) {
                ServiceContext internal = new AsyncServiceContext(6, context);
                ActiveObject ao = transactionResolver
                        .begin(new TransactionContext(hash, txname, context, TransactionResolver.By.ASYNC_START));
                internal.setActiveObject(ao);
                return internal;
            }

            ServiceContext internal = new AsyncServiceContext(6, context);
            internal.setActiveObject((ActiveObject) context.activeObject);
            return internal;
        } catch (Throwable thr) {
            // The meter for the current thread is closed before the error is raised, and the
            // method returns null.
            whenOccurExceptionEnsureActiveObjectClose(thr);
        }
        return null;
    }

    private void swapContext(TransactionMap.ID tid, ServiceContext ctx) {
        // A callee id of 0 means no id is stored, and the transaction id is then left unchanged.
        if (tid.callee == 0 || ctx == null || ctx.getActiveObject() == null) {
            return;
        }

        ActiveObject ao = ctx.getActiveObject();
        if (ao != null) {
            // The transaction takes the callee id made at construction, and the context is
            // registered under that id.
            ao.txid = tid.callee;
            InternalContextRegistry.swap(((AsyncServiceContext) ctx).context, ao.txid);
        }
    }


    @Override
    public void end() {
        // The no-context forms pass a DummyServiceContext to the three-argument end.
        Object ctx = new DummyServiceContext();
        end(ctx, null);
    }

    @Override
    public void end(Throwable thr) {
        Object ctx = new DummyServiceContext();
        end(ctx, thr);
    }

    @Override
    public void end(Object ctx, Throwable thr) {
        // Elapsed time is settled first, while the context still holds its profile entries. The
        // context is dropped from the registry last.
        if (ctx instanceof AsyncServiceContext) {
            AsyncServiceContext svcCtx = (AsyncServiceContext) ctx;
            collectReactiveElapsedTime(svcCtx);

            TransactionContext txCtx = new TransactionContext(ctx, thr, svcCtx.context, TransactionResolver.By.ASYNC_END);
            transactionResolver.end(txCtx);

            InternalContextRegistry.end(svcCtx.context);
        } else {
            transactionResolver.end(new TransactionContext(null, thr, TransactionResolver.By.ASYNC_END));
        }
    }

    private void collectReactiveElapsedTime(AsyncServiceContext ctx) {
        if (!ConfigCache.getBoolean("collect_reactive_elapsed_time")) {
            return;
        }
        if (ctx.context == null || ctx.activeObject == null) {
            return;
        }

        InternalContext context = ctx.context;

        // The key is the callee id that swapContext gave this transaction.
        PiAsyncCall pAsyncCall = (PiAsyncCall) context.profileAsyncCall.get(ctx.activeObject.txid);

        if (pAsyncCall != null) {
            if (pAsyncCall.isEmptyMessage()) {
                return;
            }

            if (context.activeObject != null) {
                ActiveObject aO = (ActiveObject) context.activeObject;
                // When the context's active object has another id, the entry's times are zeroed.
                // For example, a callee id of 42 with a context transaction id of 7 gives 0.
                if (aO.txid != pAsyncCall.calleeId) {
                    pAsyncCall.elapsedTime = 0;
                    pAsyncCall.elapsedCpuTime = 0;
                }
            }
        }
    }

    private String profileMessage(Object thiz) {
        if (thiz == null) {
            return "";
        }

        String thizName = thiz.toString();
        if (thizName == null || !thizName.contains("@")) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        if (thizName.contains("@")) {
            // For example, "com.app.Foo@1a2b" gives "Foo". Without a dot, lastIndexOf returns -1,
            // so the whole part before "@" is kept.
            sb.append(thizName, thizName.lastIndexOf(".", thizName.lastIndexOf("@")) + 1, thizName.lastIndexOf("@"));
        }

        return sb.toString();
    }

    private void whenOccurExceptionEnsureActiveObjectClose(Throwable thr) {
        this.activeObjectMeter.close(Thread.currentThread());
        ActiveObjectErrorRaiser.whenOccurThrowable(thr);
    }
}
