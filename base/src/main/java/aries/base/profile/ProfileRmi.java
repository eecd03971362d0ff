/*
 * Static facade that forwards four events to a shared IProfileRmi hook: sending a guid for a
 * remote object, the end of that send, receiving a guid, and a set-guid remote call. receiveGuid
 * returns the hook's string to the caller.
 */
package aries.base.profile;

public class ProfileRmi {

    public final static String SEND_GUID = "sendGuid";
    public final static String SEND_GUID_SIGNATURE = "(Ljava/lang/Object;ILjava/lang/String;ILjava/lang/String;)V";
    public final static String SEND_GUID_END = "sendGuidEnd";
    public final static String SEND_GUID_END_SIGNATURE = "(Ljava/lang/Object;)V";
    public final static String RECEIVE_GUID = "receiveGuid";
    public final static String RECEIVE_GUID_SIGNATURE = "(Ljava/lang/String;JSI)Ljava/lang/String;";

    private static IProfileRmi profile = new IProfileRmi() {};

    private ProfileRmi() {

    }

    public static void set(IProfileRmi impl) {
        if (impl != null) {
            profile = impl;
        }
    }

    public static void sendGuid(Object rmiRemoteObject, int originHash, String originFullDescriptor, int hash, String name) {
        profile.sendGuid(rmiRemoteObject, originHash, originFullDescriptor, hash, name);
    }

    public static void sendGuidEnd(Object rmiRemoteObject) {
        profile.sendGuidEnd(rmiRemoteObject);
    }

    public static String receiveGuid(String guid, long outGoingKey, short domainId, int agentId) {
        return profile.receiveGuid(guid, outGoingKey, domainId, agentId);
    }
    /**
     * Has no name or descriptor constant, unlike the other three forwards.
     */
    public static void invokeSetGuidRemoteMethod(Object self) {
        profile.invokeSetGuidRemoteMethod(self);
    }
}
