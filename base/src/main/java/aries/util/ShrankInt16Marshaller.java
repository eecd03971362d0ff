/*
 * Encodes an int through the 64-bit shrinking encoder by widening it to long.
 */
package aries.util;

public class ShrankInt16Marshaller {
    private ShrankInt16Marshaller() {
    }

    public static ImmutableByteArray marshall(int value) {
        return ShrankInt64Marshaller.marshall(value);
    }
}
