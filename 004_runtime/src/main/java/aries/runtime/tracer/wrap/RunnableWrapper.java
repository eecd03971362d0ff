package aries.runtime.tracer.wrap;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.profile.AsyncService;

public class RunnableWrapper implements Runnable {

    private Runnable inner; // actual Runnable
    private Object parent;

    private String className;
    private int hash;
    public int identityHashCode;

    public RunnableWrapper(Runnable runnable) {
        this.inner = runnable;
    }

    public RunnableWrapper(Runnable runnable, Object parent) {
        this.inner = runnable;
        this.parent = parent;
    }

    @Override
    public void run() {
        Object handle = AsyncService.start(this.hash, this.className, this);
        if (ConfigCache.getBoolean("_dev_log") && handle != null) {
            Logger.info("RunnableWrapper", "CALL START - " + className + " " + Thread.currentThread());
        }
        try {
            inner.run();
        } finally {
            if (ConfigCache.getBoolean("_dev_log") && handle != null) {
                Logger.info("RunnableWrapper", "CALL END - " + Thread.currentThread());
            }
            AsyncService.end(handle, (Throwable) null);
        }
    }
}
