package aries.base.vm;

import java.lang.ref.WeakReference;

/**
 * One traced platform object (socket stream, file stream, big collection) in a {@link BucketManager} bucket,
 * held weakly; the entries of a bucket are linked through {@link #next}.
 *
 * @param <T> the type of the entries of the bucket
 */
public abstract class TraceInfo<T extends TraceInfo<T>> {
    public final WeakReference<Object> inner;
    public final long key;
    public final long time;
    public volatile T next;

    protected TraceInfo(Object object, long key) {
        this.inner = new WeakReference<Object>(object);
        this.key = key;
        this.time = System.currentTimeMillis();
    }

    /**
     * @return false once the object is gone (then the bucket drops the entry)
     */
    public boolean isAlive() {
        return inner.get() != null;
    }
}
