package aries.nio;

import aries.util.ImmutableByteArray;
import aries.util.ImmutableByteArrayFromBytes;

/**
 * 4-byte big-endian int codec.
 */
public class BigEndianInteger {

    private BigEndianInteger() {
    }

    public static int toInt(ImmutableByteArray bytes) {
        return ((bytes.get(0) & 0xFF) << 24)
                | ((bytes.get(1) & 0xFF) << 16)
                | ((bytes.get(2) & 0xFF) << 8)
                | (bytes.get(3) & 0xFF);
    }

    public static ImmutableByteArray toBytes(int value) {
        return ImmutableByteArrayFromBytes.wrap(new byte[]{
                (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
    }
}
