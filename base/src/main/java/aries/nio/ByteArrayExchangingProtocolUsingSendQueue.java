package aries.nio;

/**
 * A protocol that exchanges whole messages of any length: it hands the messages to send, with their priority,
 * to a send queue (ArrayPartitioningAdapterWithManagingSendQueue) instead of being polled for them.
 */
public interface ByteArrayExchangingProtocolUsingSendQueue<T> {

    ByteArrayReceiveHandler handleNewConnectionAndGetHandler(ConnectionHandle handle, ByteArraySendTarget<T> sendTarget);
}
