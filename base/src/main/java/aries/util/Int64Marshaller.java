package aries.util;

public class Int64Marshaller {
    private Int64Marshaller() {
    }

    /**
     * Always 8 bytes, big-endian.
     */
    public static ImmutableByteArray marshall(long value) {
        return SmallValueCachedBigEndianIntMarshaller.marshall(value, 8);
    }
}
