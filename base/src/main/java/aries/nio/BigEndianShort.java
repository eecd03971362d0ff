package aries.nio;

import aries.util.ImmutableByteArray;
import aries.util.ImmutableByteArrayFromBytes;

/**
 * 2-byte big-endian short codec.
 */
public class BigEndianShort {

    private BigEndianShort() {
    }

    public static short toShort(ImmutableByteArray bytes) {
        return (short) (((bytes.get(0) & 0xFF) << 8) | (bytes.get(1) & 0xFF));
    }

    public static ImmutableByteArray toBytes(short value) {
        return ImmutableByteArrayFromBytes.wrap(new byte[]{(byte) (value >>> 8), (byte) value});
    }
}
