/*
 * Queues a command request to the connection named by an identifier, with a millisecond timeout
 * and separate callbacks for response, request failure and command failure.
 */
package aries.nio;

import aries.net.CommandRequest;

public interface CommandRequestSendTarget<T> {

    void enqueue(T connectionId, CommandRequest request, int timeoutMillis, CommandResponseReceiveHandler responseHandler, RequestFailHandler failHandler, CommandFailureReceiveHandler commandFailureHandler);
}
