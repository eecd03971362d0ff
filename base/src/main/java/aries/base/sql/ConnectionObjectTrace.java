package aries.base.sql;

import java.sql.Connection;

public class ConnectionObjectTrace {

    private static IConnectionObjectTrace instance = new IConnectionObjectTrace() {
    };

    private ConnectionObjectTrace() {
    }

    public static void set(IConnectionObjectTrace impl) {
        if (impl != null) {
            instance = impl;
        }
    }

    public static int getTotalCount() {
        return instance.getTotalCount();
    }

    public static int getActiveCount() {
        return instance.getActiveCount();
    }

    public static ConnectionObject allocate(Connection innerConnection) {
        return instance.allocate(innerConnection);
    }

    public static void deallocate(ConnectionObject connectionObject) {
        instance.deallocate(connectionObject);
    }

    public static long getDbSessionId(Connection innerConnection, String className) {
        return instance.getDbSessionId(innerConnection, className);
    }
}
