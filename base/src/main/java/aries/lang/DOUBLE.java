package aries.lang;

import aries.util.ByteUtil;
import aries.util.TcpUtil;

import java.io.InputStream;

/**
 * IEEE 754 64-bit number: [6][8 bytes]
 */
public class DOUBLE extends NUMBER {
    public final double value;

    public DOUBLE(double value) {
        this.value = value;
    }

    public byte getType() {
        return 6;
    }

    public String getTypeName() {
        return "double";
    }

    public String getStringValue() {
        return String.valueOf(value);
    }

    public long longValue() {
        return (long) value;
    }

    public double doubleValue() {
        return value;
    }

    public Object toDataObject() {
        return Double.valueOf(value);
    }

    public byte[] toBytes() {
        byte[] b = new byte[1 + 8];
        b[0] = 6;
        ByteUtil.setdouble(b, 1, value);
        return b;
    }

    public static TYPE toObject(TypeUtil o) {
        TYPE t = toObject(o.buf, o.offset);
        o.offset += 8;
        return t;
    }

    public static TYPE toObject(byte[] buf, int offset) {
        return new DOUBLE(ByteUtil.getdouble(buf, offset));
    }

    public static TYPE toObject(InputStream in) {
        return new DOUBLE(TcpUtil.getdouble(in));
    }
}
