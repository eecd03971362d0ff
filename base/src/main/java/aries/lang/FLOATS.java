/*
 * Holds a float array as a typed value with type code 40 and base element type 5. toBytes writes a
 * type byte, a two-byte element count and four bytes per element. The toObject readers begin just
 * past the type byte and fill a new FLOATS through set. Narrower getters truncate by cast, and
 * doubleValue widens exactly. compareTo compares content only with another FLOATS and otherwise
 * orders by type code.
 */
package aries.lang;

import aries.exception.AriesRuntimeException;
import aries.util.ByteUtil;
import aries.util.TcpUtil;

import java.io.InputStream;
import java.util.Arrays;

public class FLOATS extends NUMBERA {
    /**
     * May be null when the float[] constructor receives null, which is why length, hashCode and
     * getStringValue check for it.
     */
    private final float[] value;

    public FLOATS(int len) {
        this.value = new float[len];
    }

    /**
     * Keeps the caller's array by reference, so writes to either side are shared.
     */
    public FLOATS(float[] value) {
        this.value = value;
    }

    @Override
    public byte getType() {
        return 40;
    }

    public float get(int i) {
        return this.value[i];
    }

    @Override
    public String getTypeName() {
        return "floats";
    }

    /**
     * Prefixed "floats[", so {0.5, 2} prints as floats[0.5,2.0].
     */
    public String toString() {
        String r = "floats[";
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
     * Returns null for a null array; otherwise it returns the elements in braces, for example
     * {0.5,2.0}.
     */
    public String getStringValue() {
        if (value == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        for (int i=0; i<value.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(value[i]);
        }
        sb.append("}");
        return sb.toString();
    }

    public byte[] toBytes() {
        // Two elements need 1+2+8 = 11 bytes, with element i at offset 3+4*i. Counts up to 65535
        // round-trip because the readers mask the short with 0xFFFF.
        byte[] b = new byte[1+2+value.length*4];
        b[0] = 40;

        ByteUtil.setshort(b, 1, (short)value.length);
        for (int i=0; i<value.length; i++) {
            ByteUtil.setfloat(b, 3 + i*4, value[i]);
        }
        return b;
    }

    /**
     * Applies the same layout to a bare array without wrapping it.
     */
    public static byte[] toBytes(float[] value) {
        byte[] b = new byte[1+2+value.length*4];
        b[0] = 40;

        ByteUtil.setshort(b, 1, (short)value.length);
        for (int i=0; i<value.length; i++) {
            ByteUtil.setfloat(b, 3 + i*4, value[i]);
        }
        return b;
    }

    /**
     * Returns the backing array itself, not a copy.
     */
    public Object toDataObject() {
        return value;
    }

    @Override
    public int compareTo(TYPE o) {
        // Null sorts below this value. Other types order by unsigned type code; against BYTES
        // (33), for example, the result is 40-33 = 7.
        if (o == null) {
            return 1;
        } else if (this == o) {
            return 0;
        } else if (o.getType() == 40) {
            return compareTo(value, ((FLOATS)o).value);
        } else {
            return (this.getType()&0xFF)-(o.getType()&0xFF);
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
        return (value == null) ? 0 : Arrays.hashCode(value);
    }

    @Override
    public boolean equals(Object o) {
        // Only another FLOATS can be equal; a DOUBLES holding the same numbers returns false.
        if (o instanceof FLOATS) {
            return equals(this.value, ((FLOATS)o).value);
        }
        return false;
    }

    public int length() {
        return (value == null) ? 0 : value.length;
    }

    public String stringValue(int idx) {
        return Float.toString(this.value[idx]);
    }

    @Override
    public byte byteValue(int idx) {
        // A float is narrowed to byte through int, so 300.7f gives 300 and then 44.
        return (byte)this.value[idx];
    }

    @Override
    public short shortValue(int idx) {
        return (short)this.value[idx];
    }

    @Override
    public int intValue(int idx) {
        return (int)this.value[idx];
    }

    @Override
    public float floatValue(int idx) {
        return this.value[idx];
    }

    @Override
    public long longValue(int idx) {
        return (long)this.value[idx];
    }

    @Override
    public double doubleValue(int idx) {
        // Widening exposes float rounding; a stored 0.1f reads back as 0.10000000149011612.
        return this.value[idx];
    }

    @Override
    public void set(int idx, byte n) {
        this.value[idx] = n;
    }

    @Override
    public void set(int idx, short n) {
        this.value[idx] = n;
    }

    @Override
    public void set(int idx, int n) {
        this.value[idx] = n;
    }

    @Override
    public void set(int idx, float n) {
        this.value[idx] = n;
    }

    @Override
    public void set(int idx, long n) {
        this.value[idx] = n;
    }

    @Override
    public void set(int idx, double n) {
        // Rounds to the nearest float; doubles beyond the float range become infinity.
        this.value[idx] = (float)n;
    }

    @Override
    public void set(int idx, TYPE n) {
        // Ignores null and any value whose type is not base type 5 before casting to FLOAT.
        if (n != null && n.getType() == this.getBaseType()) {
            this.value[idx] = ((FLOAT)n).value;
        }
    }

    public byte getBaseType() {
        return 5;
    }

    @Override
    public TYPE indexOf(int idx) {
        return new FLOAT(this.value[idx]);
    }

    @Override
    public NUMBERA create(int len) {
        return new FLOATS(len);
    }

    public static TYPE toObject(TypeUtil reader) {
        // The unsigned count lies in 0..65535. The reader offset ends 2+4*sz bytes on; three
        // elements move it 14 bytes.
        int sz = ByteUtil.getshort(reader.buf, reader.offset)&0xFFFF;
        reader.offset += 2;
        if (sz < 0) throw new AriesRuntimeException("Invalid size="+sz);
        FLOATS no = new FLOATS(sz);
        for (int i=0; i<sz; i++) {
            no.set(i, ByteUtil.getfloat(reader.buf, reader.offset));
            reader.offset += 4;
        }
        return no;
    }

    /**
     * Only a local copy of offset advances, so the caller must move its own offset by
     * 2+4*length().
     */
    public static TYPE toObject(byte[] buf, int offset) {
        int sz = ByteUtil.getshort(buf, offset)&0xFFFF;
        offset += 2;
        if (sz < 0) throw new AriesRuntimeException("Invalid size="+sz);
        FLOATS no = new FLOATS(sz);
        for (int i=0; i<sz; i++) {
            no.set(i, ByteUtil.getfloat(buf, offset));
            offset += 4;
        }

        return no;
    }

    /**
     * Consumes 4 bytes per element from the stream after the two-byte count.
     */
    public static TYPE toObject(InputStream in) {
        int sz = TcpUtil.getshort(in)&0xFFFF;
        if (sz < 0) throw new AriesRuntimeException("Invalid size="+sz);
        FLOATS no = new FLOATS(sz);
        for (int i=0; i<sz; i++) {
            no.set(i, TcpUtil.getfloat(in));
        }
        return no;
    }
}
