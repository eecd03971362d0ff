/*
 * Static facade that forwards connection lifecycle events (connection init and close, wrapped
 * connection allocate and release in a current and a legacy form, JMX MBean register and
 * unregister, database opening and pool allocation) to one shared IProfileMongoDBConnection hook.
 * Each event has a name constant and a JVM descriptor constant matching its static method. Two
 * calls, internalConnectionInit and connectionAllocateFromPool, return whatever object the hook
 * gives back.
 */
package aries.base.profile;

public class ProfileMongoDBConnection {

    public final static String INTERNAL_CONNECTION_INIT = "internalConnectionInit";
    public final static String INTERNAL_CONNECTION_INIT_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";
    public final static String INTERNAL_CONNECTION_CLOSE = "internalConnectionClose";
    public final static String INTERNAL_CONNECTION_CLOSE_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;)V";
    public final static String WRAPPED_LEGACY_CONNECTION_ALLOCATE = "wrappedLegacyConnectionAllocate";
    public final static String WRAPPED_LEGACY_CONNECTION_ALLOCATE_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;)V";
    public final static String WRAPPED_LEGACY_CONNECTION_RELEASE = "wrappedLegacyConnectionRelease";
    public final static String WRAPPED_LEGACY_CONNECTION_RELEASE_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;)V";
    public final static String WRAPPED_CONNECTION_ALLOCATE = "wrappedConnectionAllocate";
    /**
     * The current wrapped allocate takes three objects (self, server address, connection), while
     * the legacy allocate takes two (internal connection, server address).
     */
    public final static String WRAPPED_CONNECTION_ALLOCATE_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V";
    public final static String WRAPPED_CONNECTION_RELEASE = "wrappedConnectionRelease";
    public final static String WRAPPED_CONNECTION_RELEASE_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;)V";
    public final static String JMX_REGISTER = "jmxRegister";
    public final static String JMX_REGISTER_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;)V";
    public final static String JMX_UNREGISTER = "jmxUnRegister";
    /**
     * Unregister takes the MBean name as a String, while the legacy unregister takes it as an
     * Object.
     */
    public final static String JMX_UNREGISTER_SIGNATURE = "(Ljava/lang/String;)V";
    public final static String JMX_LEGACY_REGISTER = "jmxLegacyRegister";
    public final static String JMX_LEGACY_REGISTER_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;I)V";
    public final static String JMX_LEGACY_UNREGISTER = "jmxLegacyUnRegister";
    public final static String JMX_LEGACY_UNREGISTER_SIGNATURE = "(Ljava/lang/Object;)V";

    public final static String OPEN_DATABASE = "openDatabase";
    public final static String OPEN_DATABASE_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/String;)V";

    public final static String CONNECTION_ALLOCATE_FROM_POOL = "connectionAllocateFromPool";
    /**
     * Returns Object, so the hook's result flows back to the caller of connectionAllocateFromPool.
     */
    public final static String CONNECTION_ALLOCATE_FROM_POOL_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";

    /**
     * Anonymous implementation that overrides nothing; calls reach the interface's default methods
     * until set installs another hook.
     */
    private static IProfileMongoDBConnection profile = new IProfileMongoDBConnection() {
    };

    private ProfileMongoDBConnection() {
    }

    /**
     * Null is ignored and keeps the current hook.
     */
    public static void set(IProfileMongoDBConnection impl) {
        if (impl != null) {
            profile = impl;
        }
    }

    /**
     * Returns the hook's result directly; internalConnectionClose later takes the same connection
     * and key pair.
     */
    public static Object internalConnectionInit(Object mongodbConnection, Object connectionKey) {
        return profile.internalConnectionInit(mongodbConnection, connectionKey);
    }

    public static void internalConnectionClose(Object mongodbConnection, Object connectionKey) {
        profile.internalConnectionClose(mongodbConnection, connectionKey);
    }

    public static void wrappedConnectionAllocate(Object self, Object mongodbServerAddress, Object connection) {
        profile.wrappedConnectionAllocate(self, mongodbServerAddress, connection);
    }

    public static void wrappedConnectionRelease(Object self, Object connection) {
        profile.wrappedConnectionRelease(self, connection);
    }

    /**
     * The legacy path passes the internal connection first and the server address second, the
     * reverse of the current allocate's order after self.
     */
    public static void wrappedLegacyConnectionAllocate(Object interalConnection, Object serverAddress) {
        profile.wrappedLegacyConnectionAllocate(interalConnection, serverAddress);
    }

    public static void wrappedLegacyConnectionRelease(Object wrappedConnection, Object internalConnection) {
        profile.wrappedLegacyConnectionRelease(wrappedConnection, internalConnection);
    }

    public static void jmxRegister(Object mBean, Object mBeanName) {
        profile.jmxRegister(mBean, mBeanName);
    }

    public static void jmxUnRegister(String mBeanName) {
        profile.jmxUnRegister(mBeanName);
    }

    /**
     * The serial is forwarded unchanged as an int beside the MBean and its name.
     */
    public static void jmxLegacyRegister(Object mBean, Object mBeanName, int serial) {
        profile.jmxLegacyRegister(mBean, mBeanName, serial);
    }

    public static void jmxLegacyUnRegister(Object mBeanName) {
        profile.jmxLegacyUnRegister(mBeanName);
    }

    /**
     * Called when a database handle is opened by name.
     */
    public static void openDatabase(Object database, String name) {
        profile.openDatabase(database, name);
    }

    /**
     * Called when a pooled connection is handed out by the pool.
     */
    public static Object connectionAllocateFromPool(Object pool, Object pooledConnection) {
        // Whatever the hook returns, including null, is what this method returns.
        return profile.connectionAllocateFromPool(pool, pooledConnection);
    }
}
