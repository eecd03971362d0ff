package aries.base.sql;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The key a MongoDB internal connection keeps from its constructor; its hash is the connection's key in
 * {@link MongoDBConnectionTrace}.
 */
public final class MongoDBConnectionKey {

    private static final AtomicInteger sequence = new AtomicInteger();

    private final int key;

    private MongoDBConnectionKey(int key) {
        this.key = key;
    }

    /**
     * @param connectionKey the key kept so far (set by an earlier constructor of the same connection) or null
     * @return the key to keep
     */
    public static Object init(Object connectionKey) {
        if (connectionKey instanceof MongoDBConnectionKey) {
            return connectionKey;
        }
        return new MongoDBConnectionKey(sequence.incrementAndGet());
    }

    public int getKey() {
        return key;
    }

    @Override
    public int hashCode() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MongoDBConnectionKey && ((MongoDBConnectionKey) o).key == key;
    }
}
