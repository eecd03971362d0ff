/*
 * Works like ReactiveServiceProxy, with three differences. start takes any object and passes null
 * request and response to the delegate. startReturn always attaches a context, creating a new
 * InternalContext when the thread has none. subscriberContext tries init again if its delegate is
 * missing and clears isReactiveMarked before attaching. The two delegates are static, created
 * under LOCK, and onEachOperator is called once, right after creation.
 */
package aries.runtime.tracer.proxy;

import aries.base.context.InternalContext;
import aries.base.context.InternalContextRegistry;
import aries.base.loader.ClassLoaderFactory;
import aries.base.log.Logger;
import aries.base.profile.IMonoSubscriberContext;
import aries.base.profile.IReactiveService;
import aries.base.profile.IReactorReactive;
import aries.base.tracer.AgentText;
import aries.base.util.ClassNewInstance;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectErrorRaiser;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.ReactiveServiceContext;
import aries.runtime.tracer.ServiceContext;
import aries.runtime.tracer.service.TransactionContext;
import aries.runtime.tracer.transaction.TransactionResolver;

public class ReactiveSubscriberContextProxy implements IReactiveService {
    private static final Object LOCK = new Object();
    private static IReactorReactive reactorService = null;
    private static IMonoSubscriberContext monoSubscriberContext = null;

    private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();
    private final TransactionResolver transactionResolver = TransactionResolver.getInstance();

    private void init(Object exchange) {
        synchronized (LOCK) {
            if (reactorService == null) {
                reactorService = ClassNewInstance.newInstanceOrNull(ClassLoaderFactory.getReactiveClient(exchange.getClass().getClassLoader()), IReactorReactive.class, "aries.runtime.reactive.ReactorServiceTrace");
            }
            if (monoSubscriberContext == null) {
                monoSubscriberContext = ClassNewInstance.newInstanceOrNull(ClassLoaderFactory.getReactiveClient(exchange.getClass().getClassLoader()), IMonoSubscriberContext.class, "aries.runtime.reactive.MonoSubscriberContext");

                if (monoSubscriberContext != null) {
                    monoSubscriberContext.onEachOperator();
                }
            }
        }
    }

    /**
     * The delegate is loaded through the class loader of the argument's class. The check outside
     * the lock is repeated inside init.
     */
    public Object start(int hash, String descriptor, Object anything) {
        if (reactorService == null) {
            init(anything);
        }
        AgentText.addMethod(hash, descriptor);
        try {
            InternalContext ctx = InternalContextRegistry.getContext();
            // Compares the argument's hashCode with the exchange hash stored on the thread's
            // context. A match means this argument is already traced, and null is returned.
            if (ctx != null && ctx.exchangeHashCode != anything.hashCode()) {
                ctx = null;
            }

            if(ctx != null) {
                return null;
            }
            else {
                // No request or response is read here; only the raw argument reaches the delegate.
                return reactorService.start(hash, descriptor, null, null, anything);
            }
        } catch (Throwable e) {
            Logger.info("B024", e);
            return null;
        }
    }

    /**
     * Unlike ReactiveServiceProxy, neither isReactiveStarted nor reactorService is checked.
     */
    public Object startReturn(Object object) {
        InternalContext context = InternalContextRegistry.getContext();
        if (context == null) {
            // A new InternalContext is created so that the publisher always has a context to
            // carry.
            context = new InternalContext();
        }

        return subscriberContext(object, context);
    }


    /**
     * Same rules as ReactiveServiceProxy: begin a REACTIVE_START transaction while the meter is
     * dead, otherwise reuse the context's active object.
     */
    public Object internalService(int originHash, String originDesc, InternalContext ctx) {
        try {
            if(activeObjectMeter.isDead()) {
                ServiceContext serviceContext = new ReactiveServiceContext(4, ctx);
                serviceContext.setActiveObject(transactionResolver.begin(new TransactionContext(originHash, originDesc, ctx, TransactionResolver.By.REACTIVE_START)));
                return serviceContext;
            }
            else {
                ServiceContext serviceContext = new ReactiveServiceContext(4, ctx);
                serviceContext.setActiveObject((ActiveObject) ctx.activeObject);
                return serviceContext;
            }
        }
        catch(Throwable e) {
            // Closes the thread's meter and reports the error; a null return tells the caller
            // there is no context.
            whenOccurExceptionEnsureActiveObjectClose(e);
            return null;
        }
    }

    public Object wrap(Object object) {
        return object;
    }

    private void whenOccurExceptionEnsureActiveObjectClose(Throwable t) {
        activeObjectMeter.close(Thread.currentThread());
        ActiveObjectErrorRaiser.whenOccurThrowable(t);
    }

    /**
     * If the delegate is missing, init runs with the publisher's class loader; if it still cannot
     * load, the publisher is returned as is.
     */
    private Object subscriberContext(Object publisher, InternalContext context) {
        if(monoSubscriberContext == null) {
            init(publisher);
            if(monoSubscriberContext == null) {
                return publisher;
            }
        }
        // The mark is cleared on the context before it is attached to the publisher.
        context.isReactiveMarked = false;
        return monoSubscriberContext.subscriberContext(publisher, context);
    }
}
