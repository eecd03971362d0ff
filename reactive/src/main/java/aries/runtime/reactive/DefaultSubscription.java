/*
 * Joins the subscriber, subscription and queue-subscription roles; the defaults refuse fusion with
 * Fuseable.NONE and report an empty queue, so implementers supply only signal and request
 * handling.
 */
package aries.runtime.reactive;

import org.reactivestreams.Subscription;

import reactor.core.CoreSubscriber;
import reactor.core.Fuseable;

public interface DefaultSubscription<T> extends Subscription, CoreSubscriber<T>, Fuseable.QueueSubscription<T> {
    default T poll() {
        return null;
    }

    default int requestFusion(int requestedMode) {
        return Fuseable.NONE;
    }

    default int size() {
        return 0;
    }

    default boolean isEmpty() {
        return true;
    }

    default void clear() {
    }
}
