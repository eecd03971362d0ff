package aries.lang;

import aries.util.ByteUtil;
import aries.util.TcpUtil;

import java.io.InputStream;

/**
 * 24-bit (an int from -8388608 to 8388607) number: [7][3 bytes]
 */
public class INT3 extends NUMBER {
    public final int value;

    public INT3(int value) {
        this.value = value;
    }

    public byte getType() {
        return 7;
    }

    public String getTypeName() {
        return "int3";
    }

    public String getStringValue() {
        return String.valueOf(value);
    }

    public long longValue() {
        return value;
    }

    public double doubleValue() {
        return value;
    }

    public Object toDataObject() {
        return Integer.valueOf(value);
    }

    public byte[] toBytes() {
        byte[] b = new byte[1 + 3];
        b[0] = 7;
        ByteUtil.setint3(b, 1, value);
        return b;
    }

    public static TYPE toObject(TypeUtil o) {
        TYPE t = toObject(o.buf, o.offset);
        o.offset += 3;
        return t;
    }

    public static TYPE toObject(byte[] buf, int offset) {
        return new INT3(ByteUtil.getint3(buf, offset));
    }

    public static TYPE toObject(InputStream in) {
        return new INT3(TcpUtil.getint3(in));
    }
}
