package aries.nio;

/**
 * The handler of one connection of a ByteStreamProtocol: takes the bytes read and gives the bytes to write.
 */
public interface ByteStreamProtocolHandler {

    void handleReceived(byte value);

    boolean hasMoreByteToSend();

    byte popNextByteToSend();
}
