package aries.util;

public class BytesMarshaller {
    /**
     * The bytes as they are (not copied).
     */
    public static final Marshaller<byte[]> INSTANCE = ImmutableByteArrayFromBytes::wrap;

    private BytesMarshaller() {
    }
}
