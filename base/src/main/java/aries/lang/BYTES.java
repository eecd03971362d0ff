/*
 * Wraps a byte array as a typed value with type code 33 and base element type 1, holding its
 * length to 0..32767. toBytes writes a type byte, a two-byte length and the raw bytes. The
 * toObject readers expect their offset or stream to sit just past that type byte. Element getters
 * widen each signed byte to the requested type, and setters narrow by cast. compareTo matches
 * content against the other byte-array types and otherwise orders by type code.
 */
package aries.lang;

import aries.util.Assertion;
import aries.util.ByteUtil;
import aries.util.CharSet;
import aries.util.TcpUtil;

import java.io.InputStream;
import java.util.Arrays;

@Deprecated
public class BYTES extends NUMBERA {
    /**
     * The byte[] constructor keeps the caller's array rather than a copy, so later writes to that
     * array show through here, and toDataObject hands the same array out.
     */
    public final byte[] value;

    public BYTES(int len) {
        checkLength(len);
        this.value = new byte[len];
    }

    public BYTES(byte[] value) {
        checkLength(value.length);
        this.value = value;
    }

    /**
     * 32767 is Short.MAX_VALUE, so the (short)value.length written by the instance toBytes never
     * turns negative.
     */
    private static void checkLength(int len) {
        Assertion.check(0 <= len && len <= 32767);
    }

    @Override
    public byte getType() {
        return 33;
    }

    public byte get(int i) {
        return this.value[i];
    }

    @Override
    public String getTypeName() {
        return "bytes";
    }

    /**
     * Prints signed decimal values; for example, bytes {1, 0xFF} print as byte[1,-1].
     */
    public String toString() {
        String r = "byte[";
        for (int i=0; i<value.length; i++) {
            if (i > 0) {
                r += ",";
            }
            r += value[i];
        }
        r += "]";
        return r;
    }

    public float getNumberValue() {
        return 0;
    }

    /**
     * Returns null instead of throwing when CharSet.getString fails.
     */
    public String getStringValue() {
        if (value == null) {
            return null;
        }
        try {
            return CharSet.getString(value);
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] toBytes() {
        // For value {7,8} this builds 5 bytes: type 33 at index 0, the length 2 in indexes 1-2,
        // then 7 and 8 from index 3.
        byte[] b = new byte[1+2 + value.length];
        b[0] = 33;

        ByteUtil.setshort(b, 1, (short)value.length);
        ByteUtil.setbytes(b, 3, value);
        return b;
    }

    /**
     * Produces the same layout for a bare array, but skips checkLength, so the caller must keep
     * the array within 32767 bytes for the short length to stay correct.
     */
    public static byte[] toBytes(byte[] value) {
        byte[] b = new byte[1+2 + value.length];
        b[0] = 33;

        ByteUtil.setshort(b, 1, (short)value.length);
        ByteUtil.setbytes(b, 3, value);
        return b;
    }

    public Object toDataObject() {
        return value;
    }

    @Override
    public int compareTo(TYPE o) {
        // Null sorts below this value. BYTES, LONG_BYTES and TINY_BYTES compare by content through
        // the inherited array compareTo. Any other type is ordered by unsigned type code; against
        // type 41, for example, the result is 33-41 = -8.
        if (o == null) {
            return 1;
        } else if (this == o) {
            return 0;
        } else {
            switch (o.getType()) {
            case 33:    return compareTo(value, ((BYTES)o).value);
            case 35:   return compareTo(value, ((LONG_BYTES)o).value);
            case 36:   return compareTo(value, ((TINY_BYTES)o).value);
            default:  return (this.getType()&0xFF)-(o.getType()&0xFF);
            }
        }
    }

    @Override
    public boolean isString() {
        return false;
    }

    @Override
    public boolean isNumber() {
        return false;
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : Arrays.hashCode(value);
    }

    @Override
    public boolean equals(Object o) {
        // Only another BYTES can be equal, so a LONG_BYTES or TINY_BYTES with the same content
        // returns false.
        if (o instanceof BYTES) {
            return equals(this.value, ((BYTES)o).value);
        }
        return false;
    }

    @Override
    public int length() {
        return (value == null) ? 0 : value.length;
    }

    @Override
    public String stringValue(int idx) {
        return Byte.toString(this.value[idx]);
    }

    @Override
    public byte byteValue(int idx) {
        return this.value[idx];
    }

    @Override
    public short shortValue(int idx) {
        return (short)this.value[idx];
    }

    /**
     * Getters sign-extend, so a stored 0xFF reads as -1 rather than 255.
     */
    @Override
    public int intValue(int idx) {
        return this.value[idx];
    }

    @Override
    public float floatValue(int idx) {
        return this.value[idx];
    }

    @Override
    public long longValue(int idx) {
        return this.value[idx];
    }

    @Override
    public double doubleValue(int idx) {
        return this.value[idx];
    }

    @Override
    public void set(int idx, byte n) {
        this.value[idx] = n;
    }

    /**
     * Setters keep only the low 8 bits. For example, set(i, 300) stores 44; float and double
     * arguments are first truncated toward zero.
     */
    @Override
    public void set(int idx, short n) {
        this.value[idx] = (byte)n;
    }

    @Override
    public void set(int idx, int n) {
        this.value[idx] = (byte)n;
    }

    @Override
    public void set(int idx, float n) {
        this.value[idx] = (byte)n;
    }

    @Override
    public void set(int idx, long n) {
        this.value[idx] = (byte)n;
    }

    @Override
    public void set(int idx, double n) {
        this.value[idx] = (byte)n;
    }

    @Override
    public void set(int idx, TYPE n) {
        // Ignores null and any value whose type is not the base type 1, so the cast to BYTE runs
        // only on a matching type.
        if (n != null && n.getType() == this.getBaseType()) {
            this.value[idx] = ((BYTE)n).value;
        }
    }

    public byte getBaseType() {
        return 1;
    }

    @Override
    public TYPE indexOf(int idx) {
        return new BYTE(this.value[idx]);
    }

    @Override
    public NUMBERA create(int len) {
        return new BYTES(len);
    }

    public static TYPE toObject(TypeUtil reader) {
        // The length is masked to read it as unsigned. Lengths above 32767 still fail the
        // constructor check. The reader offset moves past both the length and the payload; for a
        // length of 4 it moves 6 bytes.
        int len = ByteUtil.getshort(reader.buf, reader.offset)&0xFFFF;
        TYPE type = new BYTES(ByteUtil.getbytes(reader.buf, reader.offset+2, len));
        reader.offset += 2+len;
        return type;
    }

    /**
     * Works on a local copy of offset, so the caller must advance its own offset by 2 plus the
     * length.
     */
    public static TYPE toObject(byte[] buf, int offset) {
        int len = ByteUtil.getshort(buf, offset)&0xFFFF;
        return new BYTES(ByteUtil.getbytes(buf, offset+2, len));
    }

    public static TYPE toObject(InputStream in) {
        int len = TcpUtil.getshort(in)&0xFFFF;
        return new BYTES(TcpUtil.getbytes(in, len));
    }
}
