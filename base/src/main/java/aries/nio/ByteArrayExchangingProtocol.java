package aries.nio;

/**
 * A protocol that exchanges whole byte arrays (frames): creates the handler of each new connection.
 */
public interface ByteArrayExchangingProtocol {

    ByteArrayExchangingProtocolHandler handleNewConnectionAndGetHandler(ConnectionHandle handle, SendingReserveTarget sendingReserveTarget);
}
