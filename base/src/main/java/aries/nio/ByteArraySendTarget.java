package aries.nio;

import aries.util.ImmutableByteArray;

/**
 * Takes a whole message to send with its priority.
 */
public interface ByteArraySendTarget<T> {

    void enqueue(T priority, ImmutableByteArray array);
}
