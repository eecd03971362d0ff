package aries.net.packet;

import aries.lang.BOOL;

/**
 * The bodies of the commands that only answer whether they succeeded.
 */
public class ResponsePacket {

    public static final byte[] OK = new BOOL(true).toBytes();
    public static final byte[] FAIL = new BOOL(false).toBytes();

    private ResponsePacket() {
    }
}
