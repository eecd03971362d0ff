package aries.util;

public class Int16Marshaller {
    private Int16Marshaller() {
    }

    /**
     * Always 2 bytes, big-endian.
     */
    public static ImmutableByteArray marshall(short value) {
        return SmallValueCachedBigEndianIntMarshaller.marshall(value, 2);
    }
}
