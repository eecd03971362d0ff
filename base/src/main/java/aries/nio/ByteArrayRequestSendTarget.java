package aries.nio;

import aries.util.ImmutableByteArray;

/**
 * Sends a request and calls back with its response, or with the failure (time out or connection closed).
 * A timeout of zero or less waits without limit.
 */
public interface ByteArrayRequestSendTarget<T> {

    void enqueue(T priority, ImmutableByteArray request, int timeoutMillis, ByteArrayResponseReceiveHandler responseHandler, RequestFailHandler failHandler);
}
