package aries.nio;

/**
 * A protocol over a byte stream: creates the handler of each new connection.
 */
public interface ByteStreamProtocol {

    ByteStreamProtocolHandler handleNewConnectionAndGetHandler(ConnectionHandle handle, SendingReserveTarget sendingReserveTarget);
}
