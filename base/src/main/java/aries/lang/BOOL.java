package aries.lang;

import aries.util.ByteUtil;
import aries.util.TcpUtil;

import java.io.InputStream;

/**
 * A boolean: [9][1 or 0].
 */
public class BOOL extends TYPE {
    public final boolean value;

    public BOOL(boolean value) {
        this.value = value;
    }

    public byte getType() {
        return 9;
    }

    public String getTypeName() {
        return "bool";
    }

    public String getStringValue() {
        return String.valueOf(value);
    }

    public float getNumberValue() {
        return value ? 1 : 0;
    }

    public byte[] toBytes() {
        return new byte[] { 9, (byte) (value ? 1 : 0) };
    }

    public Object toDataObject() {
        return Boolean.valueOf(value);
    }

    public int compareTo(TYPE o) {
        if (o == null)
            return 1;
        if (o instanceof BOOL)
            return Boolean.compare(value, ((BOOL) o).value);
        return (getType() & 0xFF) - (o.getType() & 0xFF);
    }

    public boolean isString() {
        return false;
    }

    public boolean isNumber() {
        return false;
    }

    public boolean equals(Object o) {
        return o instanceof BOOL && ((BOOL) o).value == value;
    }

    public int hashCode() {
        return Boolean.hashCode(value);
    }

    public String toString() {
        return getStringValue();
    }

    public static TYPE toObject(TypeUtil o) {
        return new BOOL(ByteUtil.getbyte(o.buf, o.offset++) != 0);
    }

    public static TYPE toObject(InputStream in) {
        return new BOOL(TcpUtil.getbyte(in) != 0);
    }
}
