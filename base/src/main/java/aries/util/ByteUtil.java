package aries.util;

/**
 * Big-endian reading and writing of values in byte arrays (TcpUtil does the same on streams).
 * The string readers start at the length prefix (1, 2 or 4 bytes), as the writers of TcpUtil put it.
 */
public class ByteUtil {

    private ByteUtil() {}

    public static byte getbyte(byte[] buf, int offset) {
        return buf[offset];
    }

    public static byte[] getbytes(byte[] buf, int offset, int len) {
        byte[] b = new byte[len];
        System.arraycopy(buf, offset, b, 0, len);
        return b;
    }

    public static short getshort(byte[] buf, int offset) {
        return (short) (((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF));
    }

    public static int getint3(byte[] buf, int offset) {
        return ((buf[offset] << 16) | ((buf[offset + 1] & 0xFF) << 8) | (buf[offset + 2] & 0xFF));
    }

    public static int getint(byte[] buf, int offset) {
        return ((buf[offset] & 0xFF) << 24) | ((buf[offset + 1] & 0xFF) << 16) | ((buf[offset + 2] & 0xFF) << 8)
                | (buf[offset + 3] & 0xFF);
    }

    public static long getlong5(byte[] buf, int offset) {
        return ((long) buf[offset] << 32) | (getint(buf, offset + 1) & 0xFFFFFFFFL);
    }

    public static long getlong(byte[] buf, int offset) {
        return ((long) getint(buf, offset) << 32) | (getint(buf, offset + 4) & 0xFFFFFFFFL);
    }

    public static float getfloat(byte[] buf, int offset) {
        return Float.intBitsToFloat(getint(buf, offset));
    }

    public static double getdouble(byte[] buf, int offset) {
        return Double.longBitsToDouble(getlong(buf, offset));
    }

    public static String gettinystring(byte[] buf, int offset) {
        return getstring(buf, offset + 1, buf[offset] & 0xFF);
    }

    public static String getstring(byte[] buf, int offset) {
        return getstring(buf, offset + 2, getshort(buf, offset) & 0xFFFF);
    }

    public static String getlongstring(byte[] buf, int offset) {
        return getstring(buf, offset + 4, getint(buf, offset));
    }

    private static String getstring(byte[] buf, int offset, int len) {
        return len > 0 ? CharSet.getString(getbytes(buf, offset, len)) : "";
    }

    public static byte[] setbytes(byte[] buf, int offset, byte[] value) {
        System.arraycopy(value, 0, buf, offset, value.length);
        return buf;
    }

    public static byte[] setshort(byte[] buf, int offset, short value) {
        buf[offset] = (byte) (value >>> 8);
        buf[offset + 1] = (byte) value;
        return buf;
    }

    public static byte[] setint3(byte[] buf, int offset, int value) {
        buf[offset] = (byte) (value >>> 16);
        buf[offset + 1] = (byte) (value >>> 8);
        buf[offset + 2] = (byte) value;
        return buf;
    }

    public static byte[] setint(byte[] buf, int offset, int value) {
        buf[offset] = (byte) (value >>> 24);
        return setint3(buf, offset + 1, value);
    }

    public static byte[] setlong5(byte[] buf, int offset, long value) {
        buf[offset] = (byte) (value >>> 32);
        return setint(buf, offset + 1, (int) value);
    }

    public static byte[] setlong(byte[] buf, int offset, long value) {
        setint(buf, offset, (int) (value >>> 32));
        return setint(buf, offset + 4, (int) value);
    }

    public static byte[] setfloat(byte[] buf, int offset, float value) {
        return setint(buf, offset, Float.floatToIntBits(value));
    }

    public static byte[] setdouble(byte[] buf, int offset, double value) {
        return setlong(buf, offset, Double.doubleToLongBits(value));
    }
}
