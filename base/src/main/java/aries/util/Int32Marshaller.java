package aries.util;

public class Int32Marshaller {
    private Int32Marshaller() {
    }

    /**
     * Always 4 bytes, big-endian.
     */
    public static ImmutableByteArray marshall(int value) {
        return SmallValueCachedBigEndianIntMarshaller.marshall(value, 4);
    }
}
