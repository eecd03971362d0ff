package aries.base.sql;

import java.sql.Connection;

/**
 * The connections held by threads; the default answers until the runtime module sets its implementation.
 */
public interface IConnectionObjectTrace {

    default int getTotalCount() {
        return 0;
    }

    default int getActiveCount() {
        return 0;
    }

    default ConnectionObject allocate(Connection innerConnection) {
        return new ConnectionObject(false, innerConnection == null ? 0 : innerConnection.hashCode(), System.currentTimeMillis());
    }

    default void deallocate(ConnectionObject connectionObject) {
    }

    default long getDbSessionId(Connection innerConnection, String className) {
        return -1;
    }
}
