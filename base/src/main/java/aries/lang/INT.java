package aries.lang;

import aries.util.ByteUtil;
import aries.util.TcpUtil;

import java.io.InputStream;

/**
 * 32-bit number: [3][4 bytes]
 */
public class INT extends NUMBER {
    /** Mutable: an INT is also the offset cursor of GeneralSerializer and ObjectSerializer. */
    public int value;

    public INT(int value) {
        this.value = value;
    }

    public byte getType() {
        return 3;
    }

    public String getTypeName() {
        return "int";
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
        byte[] b = new byte[1 + 4];
        b[0] = 3;
        ByteUtil.setint(b, 1, value);
        return b;
    }

    public static TYPE toObject(TypeUtil o) {
        TYPE t = toObject(o.buf, o.offset);
        o.offset += 4;
        return t;
    }

    public static TYPE toObject(byte[] buf, int offset) {
        return new INT(ByteUtil.getint(buf, offset));
    }

    public static TYPE toObject(InputStream in) {
        return new INT(TcpUtil.getint(in));
    }
}
