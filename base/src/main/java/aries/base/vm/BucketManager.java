package aries.base.vm;

import aries.base.config.ConfigCache;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The buckets of traced platform objects: big collections, open files and socket streams (the list that the
 * AgentNowStat commands show). Entries whose object is gone are dropped by {@link #gc()}, every second.
 */
public class BucketManager {

    private static final AtomicLong KEYS = new AtomicLong();

    public static final Bucket<TraceInfoCollection> COLLECTION_OLD_BUCKET =
            new Bucket<TraceInfoCollection>(ConfigCache.getInt("max_bucket_size_of_collection"));
    public static final Bucket<TraceInfoFile> FILE_OLD_BUCKET = new Bucket<TraceInfoFile>(ConfigCache.getInt("max_bucket_size_of_file"));
    public static final Bucket<TraceInfoSocket> SOCKET_OLD_BUCKET = new Bucket<TraceInfoSocket>(ConfigCache.getInt("max_bucket_size_of_socket"));

    private BucketManager() {
    }

    public static long getSocketKey() {
        return KEYS.incrementAndGet();
    }

    /**
     * @return the entry of the collection, also when the bucket is full (then it is not kept)
     */
    public static TraceInfoCollection addCollection(Object collection) {
        TraceInfoCollection info = new TraceInfoCollection(collection, KEYS.incrementAndGet());
        COLLECTION_OLD_BUCKET.add(info);
        return info;
    }

    public static TraceInfoCollection findCollectionOrNull(Object collection) {
        TraceInfoCollection info = COLLECTION_OLD_BUCKET.getFirst();
        for (int i = 0, size = COLLECTION_OLD_BUCKET.size(); info != null && i < size; info = info.next, i++) {
            if (info.inner.get() == collection) {
                return info;
            }
        }
        return null;
    }

    public static void addFile(Object file, String name, String usingApplicationName) {
        FILE_OLD_BUCKET.add(new TraceInfoFile(file, name, usingApplicationName, KEYS.incrementAndGet()));
    }

    public static void addSocket(SocketStream stream) {
        SOCKET_OLD_BUCKET.add(new TraceInfoSocket(stream));
    }

    /**
     * Drop the entries whose object is gone or closed.
     */
    public static void gc() {
        COLLECTION_OLD_BUCKET.gc();
        FILE_OLD_BUCKET.gc();
        SOCKET_OLD_BUCKET.gc();
    }

    /**
     * A list of entries, the newest first, of at most max_bucket_size_of_[kind] entries.
     */
    public static class Bucket<T extends TraceInfo<T>> {
        private final int maxSize;
        private volatile T first;
        private volatile int size;

        Bucket(int maxSize) {
            this.maxSize = maxSize;
        }

        public T getFirst() {
            return first;
        }

        public int size() {
            return size;
        }

        synchronized boolean add(T info) {
            if (size >= maxSize) {
                return false;
            }
            info.next = first;
            first = info;
            size++;
            return true;
        }

        synchronized void gc() {
            T previous = null;
            for (T info = first; info != null; info = info.next) {
                if (info.isAlive()) {
                    previous = info;
                } else if (previous == null) {
                    first = info.next;
                    size--;
                } else {
                    previous.next = info.next;
                    size--;
                }
            }
        }
    }
}
