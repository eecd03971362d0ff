package aries.lang.profile;

import aries.core.RemoteCallTypeDef;
import aries.util.VarargsToString;

/**
 * Where an outgoing call went: the remote agent (call key, domain, instance) when it answered with them, else its
 * address, or the method that made the call.
 */
public class OutgoingRemoteCallInfoStatus {
    public final byte remoteCallType;
    public final IpPort remoteIpPortOrNull;
    public final long remoteCallKeyOrZero;
    public final short receiverSidOrZero;
    public final int receiverInstanceOidOrZero;
    public final int fullMethodDescriptionHashKeyOrZero;

    private OutgoingRemoteCallInfoStatus(byte remoteCallType, IpPort remoteIpPortOrNull, long remoteCallKeyOrZero,
            short receiverSidOrZero, int receiverInstanceOidOrZero, int fullMethodDescriptionHashKeyOrZero) {
        this.remoteCallType = remoteCallType;
        this.remoteIpPortOrNull = remoteIpPortOrNull;
        this.remoteCallKeyOrZero = remoteCallKeyOrZero;
        this.receiverSidOrZero = receiverSidOrZero;
        this.receiverInstanceOidOrZero = receiverInstanceOidOrZero;
        this.fullMethodDescriptionHashKeyOrZero = fullMethodDescriptionHashKeyOrZero;
    }

    public static OutgoingRemoteCallInfoStatus createRemoteCallKeyConnectible(byte remoteCallType, long remoteCallKey) {
        return createRemoteCallKeyConnectible(remoteCallType, remoteCallKey, (short) 0, 0);
    }

    public static OutgoingRemoteCallInfoStatus createRemoteCallKeyConnectible(byte remoteCallType, long remoteCallKey,
            short receiverSid, int receiverInstanceOid) {
        return createRemoteCallKeyConnectible(remoteCallType, remoteCallKey, receiverSid, receiverInstanceOid, null);
    }

    public static OutgoingRemoteCallInfoStatus createRemoteCallKeyConnectible(byte remoteCallType, long remoteCallKey,
            short receiverSid, int receiverInstanceOid, IpPort remoteIpPortOrNull) {
        return new OutgoingRemoteCallInfoStatus(remoteCallType, remoteIpPortOrNull, remoteCallKey, receiverSid,
                receiverInstanceOid, 0);
    }

    public static OutgoingRemoteCallInfoStatus createRemoteIpPortCapturingCall(byte remoteCallType, IpPort remoteIpPort) {
        return new OutgoingRemoteCallInfoStatus(remoteCallType, remoteIpPort, 0, (short) 0, 0, 0);
    }

    public static OutgoingRemoteCallInfoStatus createCustomExternalCall(int fullMethodDescriptionHashKey) {
        return new OutgoingRemoteCallInfoStatus(RemoteCallTypeDef.CUSTOM, null, 0, (short) 0, 0,
                fullMethodDescriptionHashKey);
    }

    public static OutgoingRemoteCallInfoStatus createSapExternalCall(int fullMethodDescriptionHashKey) {
        return new OutgoingRemoteCallInfoStatus(RemoteCallTypeDef.SAP, null, 0, (short) 0, 0,
                fullMethodDescriptionHashKey);
    }

    @Override
    public String toString() {
        return VarargsToString.toString(remoteCallType, remoteIpPortOrNull, remoteCallKeyOrZero, receiverSidOrZero,
                receiverInstanceOidOrZero, fullMethodDescriptionHashKeyOrZero);
    }
}
