package aries.lang;

import aries.util.ByteUtil;
import aries.util.TcpUtil;

import java.io.InputStream;

/**
 * IEEE 754 32-bit number: [5][4 bytes]
 */
public class FLOAT extends NUMBER {
    public final float value;

    public FLOAT(float value) {
        this.value = value;
    }

    public byte getType() {
        return 5;
    }

    public String getTypeName() {
        return "float";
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
        return Float.valueOf(value);
    }

    public byte[] toBytes() {
        byte[] b = new byte[1 + 4];
        b[0] = 5;
        ByteUtil.setfloat(b, 1, value);
        return b;
    }

    public static TYPE toObject(TypeUtil o) {
        TYPE t = toObject(o.buf, o.offset);
        o.offset += 4;
        return t;
    }

    public static TYPE toObject(byte[] buf, int offset) {
        return new FLOAT(ByteUtil.getfloat(buf, offset));
    }

    public static TYPE toObject(InputStream in) {
        return new FLOAT(TcpUtil.getfloat(in));
    }
}
