package aries.lang;

import aries.util.ByteUtil;
import aries.util.TcpUtil;

import java.io.InputStream;

/**
 * 40-bit (a long of 5 bytes) number: [8][5 bytes]
 */
public class LONG5 extends NUMBER {
    public final long value;

    public LONG5(long value) {
        this.value = value;
    }

    public byte getType() {
        return 8;
    }

    public String getTypeName() {
        return "long5";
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
        byte[] b = new byte[1 + 5];
        b[0] = 8;
        ByteUtil.setlong5(b, 1, value);
        return b;
    }

    public static TYPE toObject(TypeUtil o) {
        TYPE t = toObject(o.buf, o.offset);
        o.offset += 5;
        return t;
    }

    public static TYPE toObject(byte[] buf, int offset) {
        return new LONG5(ByteUtil.getlong5(buf, offset));
    }

    public static TYPE toObject(InputStream in) {
        return new LONG5(TcpUtil.getlong5(in));
    }
}
