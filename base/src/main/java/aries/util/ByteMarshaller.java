package aries.util;

public class ByteMarshaller {
    private ByteMarshaller() {
    }

    public static ImmutableByteArray marshall(byte value) {
        return SingleElementImmutableByteArray.create(value);
    }
}
