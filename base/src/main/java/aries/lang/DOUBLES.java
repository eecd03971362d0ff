/*
 * Holds a fixed-length double array as a typed value with type code 41 and base element type 6.
 * toBytes writes a type byte, a two-byte element count and eight bytes per element. The toObject
 * readers expect to start just past that type byte and rebuild the array through set. Getters for
 * narrower types truncate with Java casts. compareTo compares content only with another DOUBLES
 * and otherwise orders by type code.
 */
package aries.lang;

import aries.exception.AriesRuntimeException;
import aries.util.ByteUtil;
import aries.util.TcpUtil;

import java.io.InputStream;
import java.util.Arrays;

public class DOUBLES extends NUMBERA {
    /**
     * Always allocated by the constructor and never null, so length and hashCode need no null
     * check.
     */
    private final double[] value;

    /**
     * A negative len throws NegativeArraySizeException; there is no upper bound here.
     */
    public DOUBLES(int len) {
        this.value = new double[len];
    }

    @Override
    public byte getType() {
        return 41;
    }

    public double get(int i) {
        return this.value[i];
    }

    @Override
    public String getTypeName() {
        return "doubles";
    }

    /**
     * Uses Java's double text; for example, {1.5, 2} prints as double[1.5,2.0].
     */
    public String toString() {
        String r = "double[";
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
     * Same element text as toString, wrapped in braces, for example {1.5,2.0}.
     */
    public String getStringValue() {
        StringBuilder sb = new StringBuilder();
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
        // Three elements need 1+2+24 = 27 bytes, with element i at offset 3+8*i. Counts from 32768
        // to 65535 are written as a negative short, but they come back intact because the readers
        // mask with 0xFFFF.
        byte[] b = new byte[1+2+value.length*8];
        b[0] = 41;

        ByteUtil.setshort(b, 1, (short)value.length);
        for (int i=0; i<value.length; i++) {
            ByteUtil.setdouble(b, 3 + i*8, value[i]);
        }
        return b;
    }

    /**
     * Applies the same layout to a bare array, for callers that have no DOUBLES instance.
     */
    public static byte[] toBytes(double[] value) {
        byte[] b = new byte[1+2+value.length*8];
        b[0] = 41;

        ByteUtil.setshort(b, 1, (short)value.length);
        for (int i=0; i<value.length; i++) {
            ByteUtil.setdouble(b, 3 + i*8, value[i]);
        }
        return b;
    }

    /**
     * Returns the backing array itself, so changes made through it alter this value.
     */
    public Object toDataObject() {
        return value;
    }

    @Override
    public int compareTo(TYPE o) {
        // Null sorts below this value, and a non-DOUBLES type orders by unsigned type code;
        // against type 40, for example, the result is 41-40 = 1.
        if (o == null) {
            return 1;
        } else if (this == o) {
            return 0;
        } else if (o.getType() == 41) {
            return compareTo(value, ((DOUBLES)o).value);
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
        return Arrays.hashCode(value);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof DOUBLES) {
            return equals(this.value, ((DOUBLES)o).value);
        }
        return false;
    }

    @Override
    public int length() {
        return value.length;
    }

    @Override
    public String stringValue(int idx) {
        return Double.toString(this.value[idx]);
    }

    /**
     * Java narrows double to byte through int, so 300.7 becomes 300 and then 44, and NaN becomes
     * 0.
     */
    @Override
    public byte byteValue(int idx) {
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
        return (float)this.value[idx];
    }

    @Override
    public long longValue(int idx) {
        return (long)this.value[idx];
    }

    @Override
    public double doubleValue(int idx) {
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
        this.value[idx] = n;
    }

    @Override
    public void set(int idx, TYPE n) {
        // Ignores null and any value whose type is not base type 6 before casting to DOUBLE.
        if (n != null && n.getType() == this.getBaseType()) {
            this.value[idx] = ((DOUBLE)n).value;
        }
    }

    public byte getBaseType() {
        return 6;
    }

    @Override
    public TYPE indexOf(int idx) {
        return new DOUBLE(this.value[idx]);
    }

    @Override
    public NUMBERA create(int len) {
        return new DOUBLES(len);
    }

    public static TYPE toObject(TypeUtil reader) {
        // Reads the count as unsigned, so it falls in 0..65535. The reader offset ends 2+8*sz
        // bytes further on; three elements move it 26 bytes.
        int sz = ByteUtil.getshort(reader.buf, reader.offset)&0xFFFF;
        reader.offset += 2;
        if (sz < 0) throw new AriesRuntimeException("Invalid size="+sz);
        DOUBLES no = new DOUBLES(sz);
        for (int i=0; i<sz; i++) {
            no.set(i, ByteUtil.getdouble(reader.buf, reader.offset));
            reader.offset += 8;
        }
        return no;
    }

    /**
     * Advances only a local copy of offset, so the caller's position is unchanged.
     */
    public static TYPE toObject(byte[] buf, int offset) {
        int sz = ByteUtil.getshort(buf, offset)&0xFFFF;
        offset += 2;
        if (sz < 0) throw new AriesRuntimeException("Invalid size="+sz);
        DOUBLES no = new DOUBLES(sz);
        for (int i=0; i<sz; i++) {
            no.set(i, ByteUtil.getdouble(buf, offset));
            offset += 8;
        }

        return no;
    }

    /**
     * Reads the count and then each double directly from the stream, consuming 8 bytes per
     * element.
     */
    public static TYPE toObject(InputStream in) {
        int sz = TcpUtil.getshort(in)&0xFFFF;
        if (sz < 0) throw new AriesRuntimeException("Invalid size="+sz);
        DOUBLES no = new DOUBLES(sz);
        for (int i=0; i<sz; i++) {
            no.set(i, TcpUtil.getdouble(in));
        }
        return no;
    }
}
