package aries.nio;

import aries.util.ImmutableByteArray;

/**
 * The queue of the parts to send on one connection: decides which part goes next.
 */
public interface SendQueueManager<T> {

    /**
     * Takes all the parts of one message.
     */
    void takeNewData(T sendPriority, int seq, ImmutableByteArray[] parts, ConnectionHandle handle);

    boolean hasPending();

    SequenceAndPart extractPendingPart();
}
