package aries.util;

/**
 * Two's complement big-endian integer of 0 to 8 bytes.
 */
public class BigEndianIntMarshaller {
    private BigEndianIntMarshaller() {
    }

    /**
     * The smallest value that fits in byteLength bytes (0 for 0 bytes).
     */
    public static long calcMin(int byteLength) {
        return byteLength == 0 ? 0 : -(1L << (byteLength * 8 - 1));
    }

    /**
     * The largest value that fits in byteLength bytes (0 for 0 bytes).
     */
    public static long calcMax(int byteLength) {
        return byteLength == 0 ? 0 : (1L << (byteLength * 8 - 1)) - 1;
    }

    public static ImmutableByteArray marshall(long value, int byteLength) {
        byte[] bytes = new byte[byteLength];
        for (int i = byteLength - 1; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>= 8;
        }
        return ImmutableByteArrayFromBytes.wrap(bytes);
    }
}
