package aries.nio;

import aries.util.ImmutableByteArray;

public class AssertReceivedArraySize {

    private AssertReceivedArraySize() {
    }

    /**
     * Throws CriticalProtocolException (the connection is closed) when a received array is shorter than its header.
     */
    public static void check(ImmutableByteArray received, int minLength) {
        if (received.length() < minLength) {
            throw new CriticalProtocolException(String.format("Received array is too short. length=%d, min=%d", received.length(), minLength));
        }
    }
}
