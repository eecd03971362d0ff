/*
 * Adds transaction tracing to Reactor pipelines in two ways. subscriberContext wraps a Mono so
 * that its subscriber context carries the InternalContext. Each terminal signal (success, error,
 * cancel, finally) then ends the transaction through the shared TransactionResolver, and finally
 * also ends the context in InternalContextRegistry. onEachOperator installs a global hook: every
 * operator whose subscriber context holds an InternalContext gets its subscriber wrapped in
 * ThreadLocalContextLifter, so the txid is set on whichever thread delivers a signal. The context
 * stored by subscriberContext is what the hook later reads.
 */
package aries.runtime.reactive;

import aries.base.context.InternalContext;
import aries.base.context.InternalContextRegistry;
import aries.base.log.Logger;
import aries.base.profile.IMonoSubscriberContext;
import aries.runtime.tracer.ReactiveServiceContext;
import aries.runtime.tracer.ServiceContext;
import aries.runtime.tracer.service.TransactionContext;
import aries.runtime.tracer.transaction.MonoEvent;
import aries.runtime.tracer.transaction.TransactionResolver;

import reactor.core.Fuseable;
import reactor.core.Scannable;
import reactor.core.publisher.Hooks;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Operators;
import reactor.util.context.Context;

public class MonoSubscriberContext implements IMonoSubscriberContext {

    private final TransactionResolver transactionResolver = TransactionResolver.getInstance();

    @Override
    public Object subscriberContext(Object object, InternalContext context) {
        try {
            // isReactiveMarked makes the wrapping happen once per context; a repeat call returns
            // the Mono unchanged, so the end callbacks are not registered twice.
            if (context.isReactiveMarked) {
                return object;
            }
            // A non-Mono argument throws ClassCastException here; the catch below logs it and
            // returns the object untouched.
            Mono<?> monoResult = (Mono<?>) object;
            context.isReactiveMarked = true;
            return monoResult
                .subscriberContext(it -> it.put(InternalContext.class, context))
                .doOnSubscribe(obj -> {
                })
                .doOnSuccess(obj -> {
                    ServiceContext transactionContext = new ReactiveServiceContext(4, context);
                    transactionResolver.end(new TransactionContext(transactionContext, null, context, TransactionResolver.By.REACTIVE_END, MonoEvent.On.SUCCESS));
                })
                .doOnError(throwable -> {
                    ServiceContext transactionContext = new ReactiveServiceContext(4, context);
                    transactionResolver.end(new TransactionContext(transactionContext, throwable, context, TransactionResolver.By.REACTIVE_END, MonoEvent.On.ERROR));
                })
                .doOnCancel(() -> {
                    ServiceContext transactionContext = new ReactiveServiceContext(4, context);
                    transactionResolver.end(new TransactionContext(transactionContext, null, context, TransactionResolver.By.REACTIVE_END, MonoEvent.On.CANCEL));
                })
                .doOnEach(obj -> {
                })
                .doFinally(signalType -> {
                    // doFinally runs after whichever of success, error or cancel fired, so FINALLY
                    // is the last event the resolver sees before the context is ended in the
                    // registry.
                    ServiceContext transactionContext = new ReactiveServiceContext(4, context);
                    transactionResolver.end(new TransactionContext(transactionContext, null, context, TransactionResolver.By.REACTIVE_END, MonoEvent.On.FINALLY));
                    InternalContextRegistry.end(context);
                })
                ;
        } catch (Throwable t) {
            Logger.info("B024", t);
            return object;
        }
    }

    @Override
    public void onEachOperator() {
        try {
            // Reactor keeps hooks by key, so installing this again with the same key replaces the
            // earlier hook instead of adding a second one.
            Hooks.onEachOperator("__aries__txid__", Operators.lift((scannable, subscriber) -> {
                try {
                    // Scalar-callable publishers keep their plain subscriber; only other operators
                    // can receive the lifter.
                    if (scannable instanceof Fuseable.ScalarCallable) {
                        return subscriber;
                    }
                    Context context = subscriber.currentContext();
                    InternalContext internalContext = getTraceContext(scannable, context);
                    if (internalContext != null) {
                        return new ThreadLocalContextLifter<>(subscriber, scannable, internalContext);
                    }
                    return subscriber;
                } catch (Exception e) {
                    Logger.info("B024", e);
                    return subscriber;
                }
            }));
        } catch (Throwable t) {
            Logger.info("B024", t);
        }

    }

    /**
     * Returns null when either argument is null or the context has no InternalContext, which makes
     * the hook return the subscriber unwrapped.
     */
    private InternalContext getTraceContext(Scannable scannable, Context context) {
        if (scannable != null && context != null) {
            return context.getOrDefault(InternalContext.class, null);
        }
        return null;
    }

}
