package aries.lang;

import aries.util.ByteUtil;
import aries.util.TcpUtil;

import java.io.InputStream;

/**
 * 64-bit number: [4][8 bytes]
 */
public class LONG extends NUMBER {
    public final long value;

    public LONG(long value) {
        this.value = value;
    }

    public byte getType() {
        return 4;
    }

    public String getTypeName() {
        return "long";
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
        return Long.valueOf(value);
    }

    public byte[] toBytes() {
        byte[] b = new byte[1 + 8];
        b[0] = 4;
        ByteUtil.setlong(b, 1, value);
        return b;
    }

    public static TYPE toObject(TypeUtil o) {
        TYPE t = toObject(o.buf, o.offset);
        o.offset += 8;
        return t;
    }

    public static TYPE toObject(byte[] buf, int offset) {
        return new LONG(ByteUtil.getlong(buf, offset));
    }

    public static TYPE toObject(InputStream in) {
        return new LONG(TcpUtil.getlong(in));
    }
}
