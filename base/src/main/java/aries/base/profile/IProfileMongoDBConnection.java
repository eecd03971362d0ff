/*
 * MongoDB connection lifecycle hooks covering internal connection init and close, legacy and
 * current wrapped-connection allocate and release, JMX register and unregister, database open and
 * pool allocation. Every method does nothing by default, and the two Object-returning methods
 * return null.
 */
package aries.base.profile;

public interface IProfileMongoDBConnection {

    default Object internalConnectionInit(Object mongodbConnection, Object connectionKey) {
        return null;
    }

    default void internalConnectionClose(Object mongodbConnection, Object connectionKey) {}

    default void wrappedLegacyConnectionAllocate(Object internalConnection, Object serverAddress) {}

    default void wrappedLegacyConnectionRelease(Object wrappedConnection, Object internalConnection) {}

    default void jmxRegister(Object obj, Object serverId) {}

    default void jmxUnRegister(String mBeanName) {}

    default void wrappedConnectionAllocate(Object internalConnection, Object serverDescription, Object wrapped) {}

    default void openDatabase(Object obj, String databaseName) {}

    default void jmxLegacyRegister(Object mBean, Object connectionKey, int protocolVersion) {}

    default void jmxLegacyUnRegister(Object mBeanName) {}

    default void wrappedConnectionRelease(Object obj, Object connection) {}

    default Object connectionAllocateFromPool(Object pool, Object pooledConnection) {
        return null;
    }
}
