/*
 * Wraps Callable and Runnable work in CallableWrapper and RunnableWrapper objects that carry the
 * request object. Publishers pass through unchanged.
 */
package aries.runtime.tracer.proxy;

import aries.base.profile.IReactiveWrapper;
import aries.runtime.tracer.wrap.CallableWrapper;
import aries.runtime.tracer.wrap.RunnableWrapper;

import java.util.concurrent.Callable;

public class ReactiveWrapperProxy implements IReactiveWrapper {
    public Callable<?> wrap(Callable<?> work, Object request) {
        return new CallableWrapper<>(work, request);
    }

    public Runnable wrap(Runnable work, Object request) {
        return new RunnableWrapper(work, request);
    }

    public Object wrap(Object publisher, Object request) {
        return publisher;
    }
}
