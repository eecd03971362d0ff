/*
 * Traces reactive work from the moment a reactive object is built until the work it runs ends.
 * constructor records a profile entry and stores the thread's InternalContext in TransactionMap,
 * keyed by the object's identity hash. start later finds that entry and builds a ServiceContext:
 * the reactiveRunnable delegate handles class names containing "Mono", and
 * ReactiveService.internalService handles all others. start then rebinds the context to the
 * recorded callee and removes the entry. end closes the transaction through TransactionResolver
 * and ends the registry context. The static delegate is created once under LOCK and shared by all
 * instances.
 */
package aries.runtime.tracer.proxy;

import aries.base.config.ConfigCache;
import aries.base.context.InternalContext;
import aries.base.context.InternalContextRegistry;
import aries.base.context.TransactionMap;
import aries.base.loader.ClassLoaderFactory;
import aries.base.log.Logger;
import aries.base.profile.IReactiveRunnable;
import aries.base.profile.ReactiveService;
import aries.base.tracer.AgentText;
import aries.base.util.ClassNewInstance;
import aries.lang.profile.PiAsyncCall;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.DummyServiceContext;
import aries.runtime.tracer.ProfileUtil;
import aries.runtime.tracer.ReactiveServiceContext;
import aries.runtime.tracer.ServiceContext;
import aries.runtime.tracer.service.TransactionContext;
import aries.runtime.tracer.transaction.TransactionResolver;

public class ReactiveRunnableProxy implements IReactiveRunnable {
    private static final Object LOCK = new Object();
    /**
     * Shared by every instance and created by init. It stays null if newInstanceOrNull cannot
     * create it, and in that case start0 calls init again on each call.
     */
    private static IReactiveRunnable reactiveRunnable = null;

    private final TransactionResolver transactionResolver = TransactionResolver.getInstance();
    private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();

    /**
     * The delegate is loaded through the reactive-client class loader that ClassLoaderFactory
     * derives from obj's own class loader. The null check is repeated under LOCK so that racing
     * threads create it only once.
     */
    private void init(Object obj) {
        synchronized (LOCK) {
            if (reactiveRunnable == null) {
                reactiveRunnable = ClassNewInstance.newInstanceOrNull(ClassLoaderFactory.getReactiveClient(obj.getClass().getClassLoader()), IReactiveRunnable.class, "aries.runtime.reactive.ReactorRunnableTrace");
            }
        }
    }

    /**
     * Does nothing when the thread has no context, or when this identity hash already has an
     * entry. A second call for the same key therefore keeps the first context.
     */
    public void constructor(int hashCode, String descriptor, Object obj) {
        InternalContext internalContext = InternalContextRegistry.getContext();
        if (internalContext == null) {
            return;
        }

        // Uses the identity hash rather than hashCode(), so an overridden hashCode on the reactive
        // type does not change the key; start0 computes the key the same way.
        int reactorHashcode = System.identityHashCode(obj);

        if (TransactionMap.get(reactorHashcode) != null) {
            return;
        }
        // Must run before addProfile, because the PiAsyncCall and the dev-log suffix both read
        // internalContext.callee.
        internalContext.generateCallerAndCallee();
        ActiveObject activeObject = getActiveObject(internalContext);
        addProfile(activeObject, internalContext, obj);

        TransactionMap.put(reactorHashcode, (byte) 0, internalContext);
    }

    /**
     * Prefers the active object held by the meter while it is alive, and otherwise falls back to
     * the one stored on the context; the result may be null.
     */
    private ActiveObject getActiveObject(InternalContext internalContext) {
        if (activeObjectMeter.isAlive()) {
            return activeObjectMeter.getOrNull();
        }
        return (ActiveObject) internalContext.activeObject;
    }

    private void addProfile(ActiveObject activeObject, InternalContext internalContext, Object obj) {
        if (activeObject == null) {
            return;
        }
        long startTime = ProfileUtil.calcStartTimeToLong(activeObject.startTime);
        long startCpu = ProfileUtil.calcReactiveCpuTime(activeObject.startCpu);

        // The message is the short class name from profileMessage. With _dev_log on, the callee is
        // appended, e.g. "MonoJust (42)".
        PiAsyncCall pAsyncCall = new PiAsyncCall(startTime, startCpu, internalContext.callee, profileMessage(obj) + (ConfigCache.getBoolean("_dev_log") ? " (" + internalContext.callee + ")" : ""));

        // Stored under calleeId so that collectReactiveElapsedTime can find this call again at
        // end, through the ending active object's txid.
        if (ConfigCache.getBoolean("collect_reactive_elapsed_time")) {
            internalContext.profileAsyncCall.put(pAsyncCall.calleeId, pAsyncCall);
        }

        allowMessage(pAsyncCall, activeObject);
    }

    /**
     * Skips empty messages and messages that begin with a space. The second case happens when
     * profileMessage returned "" and only the dev-log suffix " (callee)" is left.
     */
    private void allowMessage(PiAsyncCall pAsyncCall, ActiveObject activeObject) {
        if (!pAsyncCall.message.isEmpty()
                && !pAsyncCall.message.startsWith(" ")) {
            ProfileUtil.addProfile(activeObject, pAsyncCall);
        }
    }

    /**
     * Any Throwable is logged and turned into null, so a tracing failure never reaches the
     * instrumented code.
     */
    public Object start(int hashCode, String descriptor, Object obj) {
        try {
            return start0(hashCode, descriptor, obj);
        } catch (Throwable e) {
            Logger.info("B024", e);
            return null;
        }
    }

    private Object start0(int hashCode, String descriptor, Object obj) {
        // This check runs without the lock; init checks again under LOCK.
        if (reactiveRunnable == null) {
            init(obj);
        }
        AgentText.addMethod(hashCode, descriptor);

        int reactorHashcode = System.identityHashCode(obj);
        try {
            TransactionMap.ID id = TransactionMap.get(reactorHashcode);
            // No entry means constructor skipped this object or it was already started, so nothing
            // is traced.
            if (id == null) {
                return null;
            }

            ServiceContext ctx = null;
            InternalContext internalContext = id.internalContext;

            // A context is created here only while the meter reports dead; otherwise ctx stays
            // null and swapContext returns at once.
            if(obj.getClass().getName().contains("Mono")) {
                if (activeObjectMeter.isDead()) {
                    ctx = new ReactiveServiceContext(4, internalContext);
                    ctx.setActiveObject((ActiveObject) reactiveRunnable.start(hashCode, descriptor, obj, internalContext));
                }
            }
            else {
                ctx = (ServiceContext) ReactiveService.internalService(hashCode, descriptor, internalContext);
            }

            swapContext(id, ctx);
            return ctx;
        } catch (Throwable e) {
            Logger.info("B024", e);
            return null;
        }
        finally {
            // Runs on every path, so each recorded object is started at most once; a second start
            // finds no entry and returns null.
            TransactionMap.remove(reactorHashcode);
        }
    }

    /**
     * Skips when no callee was recorded (0), or when there is no context or active object.
     */
    private void swapContext(TransactionMap.ID id, ServiceContext ctx) {
        if (id.callee == 0 || ctx == null || ctx.getActiveObject() == null) {
            return;
        }

        ActiveObject activeObject = ctx.getActiveObject();
        if(activeObject != null) {
            // Sets the transaction id to the callee recorded by constructor, then rebinds the
            // registry context under that id. This ties the async work to the PiAsyncCall entry
            // that was stored for it.
            activeObject.txid = id.callee;
            InternalContextRegistry.swap(((ReactiveServiceContext)ctx).context, activeObject.txid);
        }
    }

    /**
     * Both end variants without a context pass a DummyServiceContext, which takes the else branch
     * below.
     */
    public void end() {
        end(new DummyServiceContext(), null);
    }

    public void end(Throwable throwable) {
        end(new DummyServiceContext(), throwable);
    }

    /**
     * A ReactiveServiceContext gets its elapsed times checked, its transaction ended with its own
     * context, and then its registry context ended. Any other stat only ends the transaction, with
     * null as the stat.
     */
    public void end(Object stat, Throwable thrown) {
        if (stat instanceof ReactiveServiceContext) {
            ReactiveServiceContext ctx = (ReactiveServiceContext) stat;
            collectReactiveElapsedTime(ctx);
            transactionResolver.end(new TransactionContext(stat, thrown, ctx.context, TransactionResolver.By.REACTIVE_END));
            InternalContextRegistry.end(ctx.context);
        } else {
            transactionResolver.end(new TransactionContext(null, thrown, TransactionResolver.By.REACTIVE_END));
        }
    }

    /**
     * Looks up the async call by the ending active object's txid. If the context's current active
     * object has a different txid, the call's elapsed and CPU times are set to 0.
     */
    private void collectReactiveElapsedTime(ReactiveServiceContext ctx) {
        if (!ConfigCache.getBoolean("collect_reactive_elapsed_time") || ctx.context == null || ctx.activeObject == null) {
            return;
        }

        InternalContext internalContext = ctx.context;
        PiAsyncCall profileAsyncCall = (PiAsyncCall) internalContext.profileAsyncCall.get(ctx.activeObject.txid);
        if (profileAsyncCall != null && !profileAsyncCall.isEmptyMessage() && internalContext.activeObject != null) {
            ActiveObject activeObject = (ActiveObject) internalContext.activeObject;
            if (activeObject.txid != profileAsyncCall.calleeId) {
                profileAsyncCall.elapsedTime = 0;
                profileAsyncCall.elapsedCpuTime = 0;
            }
        }
    }

    /**
     * Takes the text between the last "." before the last "@" and that "@". For example,
     * "reactor.core.publisher.MonoJust@1a2b" gives "MonoJust". With no dot, lastIndexOf returns -1
     * and the slice starts at 0.
     */
    private String profileMessage(Object arg) {
        if (arg == null) {
            return "";
        }

        String ref = arg.toString();

        if (ref == null || !ref.contains("@")) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        if (ref.contains("@")) {
            sb.append(ref, ref.lastIndexOf(".", ref.lastIndexOf("@")) + 1, ref.lastIndexOf("@"));
        }

        return sb.toString();
    }
}
