package aries.lang;

import java.io.InputStream;

/**
 * No value: the single byte [0]. Written for null cells and properties, and when a value fails to serialise.
 */
public class NULL extends TYPE {
    public static final byte[] bytes = { 0 };

    public byte getType() {
        return 0;
    }

    public String getTypeName() {
        return "null";
    }

    public String getStringValue() {
        return null;
    }

    public float getNumberValue() {
        return 0;
    }

    public byte[] toBytes() {
        return bytes.clone();
    }

    public Object toDataObject() {
        return null;
    }

    public int compareTo(TYPE o) {
        return o == null ? 1 : (getType() & 0xFF) - (o.getType() & 0xFF);
    }

    public boolean isString() {
        return false;
    }

    public boolean isNumber() {
        return false;
    }

    public boolean equals(Object o) {
        return o instanceof NULL;
    }

    public int hashCode() {
        return 0;
    }

    public String toString() {
        return "null";
    }

    public static TYPE toObject(TypeUtil o) {
        return new NULL();
    }

    public static TYPE toObject(InputStream in) {
        return new NULL();
    }
}
