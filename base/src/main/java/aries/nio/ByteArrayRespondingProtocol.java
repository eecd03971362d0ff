package aries.nio;

/**
 * A request/response protocol over byte arrays: for each new connection it gets the target to send its own
 * requests and gives the handler of the requests it receives.
 */
public interface ByteArrayRespondingProtocol<T> {

    ByteArrayRequestReceiveHandler<T> handleNewConnectionAndGetRequestHandler(ConnectionHandle handle, ByteArrayRequestSendTarget<T> requestSendTarget);
}
