package aries.lang;

import aries.util.ByteUtil;
import aries.util.CharSet;
import aries.util.TcpUtil;

import java.io.InputStream;

/**
 * A string of up to 65535 bytes: [12][u16 length][bytes]. A null string is written as "".
 * TINY_STRING and LONG_STRING write the same value with a 1-byte or 4-byte length.
 */
public class STRING extends TYPE {
    public final String value;

    public STRING(String value) {
        this.value = value;
    }

    public byte getType() {
        return 12;
    }

    public String getTypeName() {
        return "string";
    }

    public String getStringValue() {
        return value;
    }

    public float getNumberValue() {
        return 0;
    }

    public Object toDataObject() {
        return value;
    }

    public boolean isString() {
        return true;
    }

    public boolean isNumber() {
        return false;
    }

    public byte[] toBytes() {
        return toBytes(2);
    }

    /**
     * [type code][length in lengthSize bytes][bytes], longer strings cut as TcpUtil does.
     */
    protected byte[] toBytes(int lengthSize) {
        final byte[] s = value == null ? new byte[0] : CharSet.getBytes(value);
        final int len = lengthSize == 4 ? s.length : Math.min(s.length, (1 << (8 * lengthSize)) - 1);
        byte[] b = new byte[1 + lengthSize + len];
        b[0] = getType();
        for (int i = lengthSize, l = len; i > 0; i--, l >>>= 8)
            b[i] = (byte) l;
        System.arraycopy(s, 0, b, 1 + lengthSize, len);
        return b;
    }

    /** Strings compare by value whatever their length prefix. */
    public int compareTo(TYPE o) {
        if (o == null)
            return 1;
        if (!(o instanceof STRING))
            return (getType() & 0xFF) - (o.getType() & 0xFF);
        return compareTo(new String[] { value }, new String[] { ((STRING) o).value });
    }

    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && compareTo((TYPE) o) == 0;
    }

    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    public String toString() {
        return value;
    }

    public static TYPE toObject(TypeUtil o) {
        final int len = ByteUtil.getshort(o.buf, o.offset) & 0xFFFF;
        TYPE t = new STRING(ByteUtil.getstring(o.buf, o.offset));
        o.offset += 2 + len;
        return t;
    }

    public static TYPE toObject(InputStream in) {
        return new STRING(TcpUtil.getstring(in));
    }
}
