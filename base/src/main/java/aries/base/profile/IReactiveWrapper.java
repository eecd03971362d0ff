/*
 * Wrap hooks for Callable, Runnable and publisher objects with a message; each default returns its
 * input unchanged.
 */
package aries.base.profile;

import java.util.concurrent.Callable;

/**
 * Reactive処理でのラッピングをサポートする。
 */
public interface IReactiveWrapper {

    default Callable<?> wrap(Callable<?> callable, Object msg) {
        return callable;
    }

    default Runnable wrap(Runnable runnable, Object msg) {
        return runnable;
    }

    /**
     * Java picks this overload only when the argument's static type is neither Callable nor
     * Runnable.
     */
    default Object wrap(Object publisher, Object msg) {
        return publisher;
    }
}
