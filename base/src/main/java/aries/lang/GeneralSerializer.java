package aries.lang;

import aries.util.ByteUtil;
import aries.util.CharSet;

/**
 * The pieces of the ObjectSerializers; every one advances offsetKeeper.value past its bytes (big-endian).
 * A long string is [int32 length][bytes], with length -1 for null. An array is [int32 count][elements].
 */
public class GeneralSerializer {
    private GeneralSerializer() {
    }

    public static int getLongStringBytesLength(String s) {
        return 4 + (s == null ? 0 : CharSet.getBytes(s).length);
    }

    public static void writeLongString(byte[] out, INT offsetKeeper, String s) {
        if (s == null) {
            write4ByteInt(out, offsetKeeper, -1);
            return;
        }
        final byte[] b = CharSet.getBytes(s);
        write4ByteInt(out, offsetKeeper, b.length);
        ByteUtil.setbytes(out, offsetKeeper.value, b);
        offsetKeeper.value += b.length;
    }

    public static String readLongString(byte[] in, INT offsetKeeper) {
        final int len = ByteUtil.getint(in, offsetKeeper.value);
        if (len < 0) {
            offsetKeeper.value += 4;
            return null;
        }
        final String s = ByteUtil.getlongstring(in, offsetKeeper.value);
        offsetKeeper.value += 4 + len;
        return s;
    }

    public static void writeByte(byte[] out, INT offsetKeeper, byte b) {
        out[offsetKeeper.value++] = b;
    }

    public static byte readByte(byte[] in, INT offsetKeeper) {
        return ByteUtil.getbyte(in, offsetKeeper.value++);
    }

    public static void write4ByteInt(byte[] out, INT offsetKeeper, int v) {
        ByteUtil.setint(out, offsetKeeper.value, v);
        offsetKeeper.value += 4;
    }

    public static int read4ByteInt(byte[] in, INT offsetKeeper) {
        final int v = ByteUtil.getint(in, offsetKeeper.value);
        offsetKeeper.value += 4;
        return v;
    }

    public static <T> int getArrayByteLength(T[] array, ObjectSerializer<T> serializer) {
        int length = 4;
        for (T v : array) {
            length += serializer.getLength(v);
        }
        return length;
    }

    public static <T> void writeArray(byte[] out, INT offsetKeeper, T[] array, ObjectSerializer<T> serializer) {
        write4ByteInt(out, offsetKeeper, array.length);
        for (T v : array) {
            serializer.write(out, offsetKeeper, v);
        }
    }
}
