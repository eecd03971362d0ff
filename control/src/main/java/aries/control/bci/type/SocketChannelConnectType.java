/*
 * Singleton type that pairs ProfileSocket with the AsmSocketChannelConnect patch, built by Builder
 * from the id, a true flag and this instance; its hook is afterConnect.
 */
package aries.control.bci.type;

import aries.base.profile.ProfileSocket;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.async.AsmSocketChannelConnect;

public class SocketChannelConnectType extends SuperType {

    /**
     * Named INSTANCE, not TYPE, so callers must refer to it by that name.
     */
    public static final IType INSTANCE = new SocketChannelConnectType();

    private SocketChannelConnectType() {
        super(SocketChannelConnectType.class, ProfileSocket.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), true, this).newInstance(AsmSocketChannelConnect.class);
    }

    @Override
    public String start() {
        return "afterConnect";
    }

    @Override
    public String startDescriptor() {
        // Takes an Object and a SocketAddress, and returns void.
        return "(Ljava/lang/Object;Ljava/net/SocketAddress;)V";
    }

}
