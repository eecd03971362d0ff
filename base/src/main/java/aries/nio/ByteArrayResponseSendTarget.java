package aries.nio;

import aries.util.ImmutableByteArray;

public interface ByteArrayResponseSendTarget<T> {

    /**
     * Sends the response with the protocol's response priority.
     */
    void enqueue(ImmutableByteArray response);

    void enqueue(T priority, ImmutableByteArray response);
}
