/*
 * Wraps a downstream Reactor subscriber so that one InternalContext's txid is placed in the
 * thread-local holder before each signal is passed on. The wrapper sits between upstream and
 * downstream. onSubscribe keeps the real subscription and hands the wrapper itself downstream, so
 * cancel also passes through it, while request goes straight up without touching the holder. Scan
 * attributes report the upstream subscription as parent and the delegate as actual, so Reactor can
 * still walk the operator chain.
 */
package aries.runtime.reactive;

import aries.base.context.InternalContext;
import aries.base.context.InternalContextRegistry;

import org.reactivestreams.Subscription;

import reactor.core.CoreSubscriber;
import reactor.core.Scannable;
import reactor.util.context.Context;

public class ThreadLocalContextLifter<T> implements DefaultSubscription<T>, Scannable {
    private final CoreSubscriber<T> delegate;
    private final Scannable scannable;
    private final InternalContext traceContext;

    private Subscription originalSubscription;

    public ThreadLocalContextLifter(CoreSubscriber<T> delegate, Scannable scannable, InternalContext traceContext) {
        this.delegate = delegate;
        this.scannable = scannable;
        this.traceContext = traceContext;
    }

    @Override
    public void onSubscribe(Subscription subscription) {
        setHolder(traceContext);
        originalSubscription = subscription;
        // Passing this instead of the upstream subscription is what routes the downstream's cancel
        // through the holder update.
        delegate.onSubscribe(this);
    }

    @Override
    public void onNext(T t) {
        setHolder(traceContext);
        delegate.onNext(t);
    }

    @Override
    public void onError(Throwable t) {
        setHolder(traceContext);
        delegate.onError(t);
    }

    @Override
    public void onComplete() {
        setHolder(traceContext);
        delegate.onComplete();
    }

    @Override
    public void request(long n) {
        // Relies on onSubscribe having run first, as Reactive Streams requires, because
        // originalSubscription is set only there.
        originalSubscription.request(n);
    }

    @Override
    public void cancel() {
        setHolder(traceContext);
        originalSubscription.cancel();
    }

    @Override
    public Context currentContext() {
        return delegate.currentContext();
    }

    @Override
    public Object scanUnsafe(Attr key) {
        if (key == Attr.PARENT) {
            return originalSubscription;
        } else if (key == Attr.ACTUAL) {
            return delegate;
        } else {
            return null;
        }
    }

    /**
     * The holder is written only when it is empty or holds a different txid: a local 7 with a
     * context 9 sets 9, while 9 with 9 leaves it unchanged.
     */
    private void setHolder(InternalContext traceContext) {
        Long local = InternalContextRegistry.getLocalTxid();
        if (local == null) {
            InternalContextRegistry.setTxidHolder(traceContext.txid);
        } else {
            if (local != (traceContext.txid)) {
                InternalContextRegistry.setTxidHolder(traceContext.txid);
            }
        }

    }
}
