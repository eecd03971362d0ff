package aries.nio;

import aries.util.ImmutableByteArray;

/**
 * Receives the whole messages of a connection.
 */
public interface ByteArrayReceiveHandler {

    void handleReceivedArray(ImmutableByteArray array);
}
