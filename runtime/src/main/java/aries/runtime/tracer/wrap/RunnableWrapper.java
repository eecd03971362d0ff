/*
 * Runs a wrapped Runnable inside an AsyncService start/end pair keyed by the task's class name and
 * its hash, so the work on the executing thread is recorded. Log lines appear only when "_dev_log"
 * is on and start returned a handle.
 */
package aries.runtime.tracer.wrap;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.profile.AsyncService;
import aries.util.HashUtil;

public class RunnableWrapper implements Runnable {

    private Runnable inner; // actual Runnable
    private Object parent;

    private String className;
    private int hash;
    public int identityHashCode;

    public RunnableWrapper(Runnable runnable) {
        this(runnable, null);
    }

    public RunnableWrapper(Runnable runnable, Object parent) {
        this.inner = runnable;
        this.parent = parent;
        // The class name and hash are computed once here; a null runnable fails at getClass.
        this.className = runnable.getClass().getName();
        this.hash = HashUtil.hash(className);
    }

    @Override
    public void run() {
        // the hand-over was registered under the task itself (JvmExecutorService.execute)
        Object handle = AsyncService.start(this.hash, this.className, inner);
        if (ConfigCache.getBoolean("_dev_log") && handle != null) {
            Logger.info("RunnableWrapper", "CALL START - " + className + " " + Thread.currentThread());
        }
        try {
            inner.run();
        } finally {
            if (ConfigCache.getBoolean("_dev_log") && handle != null) {
                Logger.info("RunnableWrapper", "CALL END - " + Thread.currentThread());
            }
            // Runs in finally, so the pair closes even if the task throws; end always gets a null
            // throwable and the task's exception still propagates.
            AsyncService.end(handle, (Throwable) null);
        }
    }
}
