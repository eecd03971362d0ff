package aries.lang;

import aries.util.ByteUtil;
import aries.util.TcpUtil;

import java.io.InputStream;

/**
 * 16-bit number: [2][2 bytes]
 */
public class SHORT extends NUMBER {
    public final short value;

    public SHORT(short value) {
        this.value = value;
    }

    public byte getType() {
        return 2;
    }

    public String getTypeName() {
        return "short";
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
        return Short.valueOf(value);
    }

    public byte[] toBytes() {
        byte[] b = new byte[1 + 2];
        b[0] = 2;
        ByteUtil.setshort(b, 1, value);
        return b;
    }

    public static TYPE toObject(TypeUtil o) {
        TYPE t = toObject(o.buf, o.offset);
        o.offset += 2;
        return t;
    }

    public static TYPE toObject(byte[] buf, int offset) {
        return new SHORT(ByteUtil.getshort(buf, offset));
    }

    public static TYPE toObject(InputStream in) {
        return new SHORT(TcpUtil.getshort(in));
    }
}
