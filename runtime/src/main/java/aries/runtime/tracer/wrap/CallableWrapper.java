/*
 * Runs a wrapped Callable unchanged and, when the "_dev_log" setting is on, writes a start line
 * with the current thread before the call and an end line after it.
 */
package aries.runtime.tracer.wrap;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;

import java.util.concurrent.Callable;

public class CallableWrapper<V> implements Callable<V> {

    private Callable<V> inner; // actual Callable
    private Object parent;

    private String className;
    private int hash;
    public int identityHashCode;

    public CallableWrapper(Callable<V> callable, Object parent) {
        this.inner = callable;
        this.parent = parent;
    }

    @Override
    public V call() throws Exception {
        if (ConfigCache.getBoolean("_dev_log")) {
            Logger.info("CallableWrapper", "CALL START - " + className + " " + Thread.currentThread());
        }
        // The end line is written in finally, so it appears even when the inner call throws, and
        // the exception still propagates unchanged.
        try {
            return inner.call();
        } finally {
            if (ConfigCache.getBoolean("_dev_log")) {
                Logger.info("CallableWrapper", "CALL END - " + Thread.currentThread());
            }
        }
    }
}
