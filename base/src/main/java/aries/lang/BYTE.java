package aries.lang;

import aries.util.ByteUtil;
import aries.util.TcpUtil;

import java.io.InputStream;

/**
 * 8-bit number: [1][1 byte]
 */
public class BYTE extends NUMBER {
    public final byte value;

    public BYTE(byte value) {
        this.value = value;
    }

    /** A boolean as 1 or 0. */
    public BYTE(boolean value) {
        this.value = (byte) (value ? 1 : 0);
    }

    public byte getType() {
        return 1;
    }

    public String getTypeName() {
        return "byte";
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

    public boolean isTrue() {
        return value != 0;
    }

    public Object toDataObject() {
        return Byte.valueOf(value);
    }

    public byte[] toBytes() {
        byte[] b = new byte[1 + 1];
        b[0] = 1;
        b[1] = value;
        return b;
    }

    public static TYPE toObject(TypeUtil o) {
        TYPE t = toObject(o.buf, o.offset);
        o.offset += 1;
        return t;
    }

    public static TYPE toObject(byte[] buf, int offset) {
        return new BYTE(ByteUtil.getbyte(buf, offset));
    }

    public static TYPE toObject(InputStream in) {
        return new BYTE(TcpUtil.getbyte(in));
    }
}
