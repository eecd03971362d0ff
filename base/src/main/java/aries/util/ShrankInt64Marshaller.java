/*
 * Encodes a long in the fewest bytes, from 0 to 8, whose range per BigEndianIntMarshaller.calcMin
 * and calcMax holds the value, and takes the bytes from the small-value cache.
 */
package aries.util;

public class ShrankInt64Marshaller {
    private ShrankInt64Marshaller() {
    }

    public static ImmutableByteArray marshall(long value) {

        for (int i = 0; i <= Long.BYTES; ++i) {
            if (BigEndianIntMarshaller.calcMin(i) <= value
                    && value <= BigEndianIntMarshaller.calcMax(i)) {

                return SmallValueCachedBigEndianIntMarshaller.marshall(value, i);
            }
        }

        throw new RuntimeException();
    }
}
