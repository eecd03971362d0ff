/*
 * Encodes true as byte 1 and false as byte 0, and the 0 shrinks to an empty array.
 */
package aries.util;

public class ShrankBooleanMarshaller {
    private ShrankBooleanMarshaller() {
    }

    public static ImmutableByteArray marshall(boolean v) {
        return ShrankByteMarshaller.marshall(v ? (byte) 1 : (byte) 0);
    }
}
