/*
 * Encodes a byte in as few bytes as possible: zero gives an empty array, and any other value gives
 * one cached single-byte array.
 */
package aries.util;

public class ShrankByteMarshaller {
    private ShrankByteMarshaller() {
    }

    public static ImmutableByteArray marshall(byte value) {

        if (value == 0) {

            return EmptyImmutableByteArray.INSTANCE;

        }

        return SingleElementImmutableByteArray.create(value);
    }
}
