package aries.nio;

/**
 * A protocol of commands (CommandRequest/CommandResponse): for each new connection it gets the target to send its
 * own requests and gives the handler of the requests it receives.
 */
public interface CommandProtocol<T> {

    CommandRequestReceiveHandler<T> handleNewConnectionAndGetRequestHandler(ConnectionHandle handle, CommandRequestSendTarget<T> requestSendTarget);
}
