package aries.nio;

import aries.util.ImmutableByteArray;

/**
 * The handler of one connection of a ByteArrayExchangingProtocol.
 */
public interface ByteArrayExchangingProtocolHandler {

    void handleReceivedArray(ImmutableByteArray array);

    boolean hasMoreArrayToSend();

    ImmutableByteArray popArrayToSend();
}
