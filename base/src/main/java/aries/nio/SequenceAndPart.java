package aries.nio;

import aries.util.ImmutableByteArray;

/**
 * One part of a message and the sequence number of the message.
 */
public class SequenceAndPart {

    public final int seq;
    public final ImmutableByteArray part;

    public SequenceAndPart(int seq, ImmutableByteArray part) {
        this.seq = seq;
        this.part = part;
    }
}
