/*
 * RMI hooks for sending and receiving a guid; receiveGuid returns a String, null by default, and
 * the other methods do nothing by default.
 */
package aries.base.profile;

public interface IProfileRmi {

    default void sendGuid(Object rmiRemoteObject, int originHash, String originFullDescriptor, int hash, String fullDescriptor) {}

    default void sendGuidEnd(Object rmiRemoteObject) {}

    default String receiveGuid(String guid, long outGoingKey, short domainId, int agentId) {
        return null;
    }

    default void invokeSetGuidRemoteMethod(Object self) {}
}
