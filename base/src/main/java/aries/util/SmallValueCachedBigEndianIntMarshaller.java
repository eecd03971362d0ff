/*
 * Encodes a long into a given number of big-endian bytes. Values from -1 to 100 come from prebuilt
 * arrays, and all other values are passed on to BigEndianIntMarshaller. The caches are filled once
 * at class load, with one slot per value and per byte length from 0 to 8.
 */
package aries.util;

import aries.nio.FlattenImmutableByteArray;

public class SmallValueCachedBigEndianIntMarshaller {
    private static final int CACHED_NON_NEGATIVE_MAX = 100;
    private static final int CACHED_NEGATIVE_MIN = -1;
    private static final ImmutableByteArray[][] NON_NEGATIVE_CACHE = new ImmutableByteArray[CACHED_NON_NEGATIVE_MAX + 1][Long.BYTES + 1];
    private static final ImmutableByteArray[][] NEGATIVE_CACHE = new ImmutableByteArray[-CACHED_NEGATIVE_MIN + 1][Long.BYTES + 1];

    static {
        for (int value = 0; value <= CACHED_NON_NEGATIVE_MAX; ++value) {
            fillPreparedForAllByteLengths(value, NON_NEGATIVE_CACHE[value]);
        }

        // The slot index is the negated value, so 0 goes to slot 0 and -1 to slot 1; 0 is also
        // stored in the non-negative cache.
        for (int value = 0; value >= CACHED_NEGATIVE_MIN; --value) {
            fillPreparedForAllByteLengths(value, NEGATIVE_CACHE[-value]);
        }
    }

    private SmallValueCachedBigEndianIntMarshaller() {
    }

    private static void fillPreparedForAllByteLengths(int value, ImmutableByteArray[] preparedForOnevalue) {
        for (int byteLength = 0; byteLength < preparedForOnevalue.length; ++byteLength) {
            // Slots for lengths whose range cannot hold the value stay null.
            if (BigEndianIntMarshaller.calcMin(byteLength) <= value
                    && value <= BigEndianIntMarshaller.calcMax(byteLength)) {
                preparedForOnevalue[byteLength] = FlattenImmutableByteArray.create(BigEndianIntMarshaller.marshall(value, byteLength));
            }
        }
    }

    public static ImmutableByteArray marshall(long value, int byteLength) {

        // Example: 100 returns NON_NEGATIVE_CACHE[100][byteLength], -1 returns
        // NEGATIVE_CACHE[1][byteLength], and 101 or -2 are encoded afresh.
        if (value >= 0) {

            if (value <= CACHED_NON_NEGATIVE_MAX) {

                return NON_NEGATIVE_CACHE[(int) value][byteLength];
            }
        } else if (value >= CACHED_NEGATIVE_MIN) {

            return NEGATIVE_CACHE[(int) -value][byteLength];
        }

        return BigEndianIntMarshaller.marshall(value, byteLength);
    }
}
