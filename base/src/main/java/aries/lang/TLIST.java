package aries.lang;

import aries.exception.AriesRuntimeException;
import aries.util.ByteUtil;
import aries.util.TcpUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A list of TYPE values: [51][int32 count] then each value.toBytes() (or NULL).
 */
public class TLIST extends TYPE {
    private final ArrayList<TYPE> list = new ArrayList<TYPE>();

    public boolean add(TYPE value) {
        return list.add(value);
    }

    public TYPE get(int index) {
        return list.get(index);
    }

    public TYPE remove(int index) {
        return list.remove(index);
    }

    public boolean contains(TYPE value) {
        return list.contains(value);
    }

    public int indexOf(TYPE value) {
        return list.indexOf(value);
    }

    public int size() {
        return list.size();
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public byte getType() {
        return 51;
    }

    public String getTypeName() {
        return "list";
    }

    public String getStringValue() {
        return list.toString();
    }

    public float getNumberValue() {
        return 0;
    }

    public Object toDataObject() {
        return this;
    }

    public byte[] toBytes() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TcpUtil.setbyte(out, (byte) 51);
            TcpUtil.setint(out, list.size());
            for (TYPE value : list)
                TcpUtil.setbytes(out, value == null ? NULL.bytes : value.toBytes());
            return out.toByteArray();
        } catch (Exception e) {
            return new NULL().toBytes();
        }
    }

    public int compareTo(TYPE o) {
        if (o == null)
            return 1;
        if (o instanceof TLIST) {
            TLIST other = (TLIST) o;
            for (int i = 0; i < size() && i < other.size(); i++) {
                int c = compareTo(get(i), other.get(i));
                if (c != 0)
                    return c;
            }
            return size() - other.size();
        }
        return (getType() & 0xFF) - (o.getType() & 0xFF);
    }

    public boolean isString() {
        return false;
    }

    public boolean isNumber() {
        return false;
    }

    public boolean equals(Object o) {
        return o instanceof TLIST && list.equals(((TLIST) o).list);
    }

    public int hashCode() {
        return list.hashCode();
    }

    public String toString() {
        return getStringValue();
    }

    public static TYPE toObject(TypeUtil o) {
        final int count = ByteUtil.getint(o.buf, o.offset);
        o.offset += 4;
        if (count < 0)
            throw new AriesRuntimeException("Invalid TLIST size=" + count);
        TLIST no = new TLIST();
        for (int i = 0; i < count; i++)
            no.add(o.next());
        return no;
    }

    public static TYPE toObject(InputStream in) {
        final int count = TcpUtil.getint(in);
        if (count < 0)
            throw new AriesRuntimeException("Invalid TLIST size=" + count);
        TLIST no = new TLIST();
        for (int i = 0; i < count; i++)
            no.add(TypeUtil.next(in));
        return no;
    }
}
