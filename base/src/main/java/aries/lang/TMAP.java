package aries.lang;

import aries.exception.AriesRuntimeException;
import aries.util.ByteUtil;
import aries.util.TcpUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * String keys to TYPE values, in the order they were put:
 * [50][int32 count] then for each entry [u16 key length][key][value.toBytes() or NULL].
 */
public class TMAP extends TYPE {
    private final LinkedHashMap<String, TYPE> map;

    public TMAP() {
        this(16, 0.75f);
    }

    public TMAP(int initialCapacity, float loadFactor) {
        map = new LinkedHashMap<String, TYPE>(initialCapacity, loadFactor);
    }

    public TYPE put(String key, TYPE value) {
        return map.put(key, value);
    }

    public TYPE get(String key) {
        return map.get(key);
    }

    public boolean containsKey(String key) {
        return map.containsKey(key);
    }

    public int size() {
        return map.size();
    }

    /** The keys as they are now (the map may change while they are enumerated). */
    public Enumeration<String> keys() {
        return Collections.enumeration(new ArrayList<String>(map.keySet()));
    }

    // The value getters give 0, false or null when the key is absent or holds another kind of value.

    public int intValue(String key) {
        return (int) longValue(key);
    }

    public long longValue(String key) {
        TYPE v = map.get(key);
        return v instanceof NUMBER ? ((NUMBER) v).longValue() : 0;
    }

    public byte byteValue(String key) {
        return (byte) longValue(key);
    }

    public boolean boolValue(String key) {
        TYPE v = map.get(key);
        return v instanceof BOOL ? ((BOOL) v).value : longValue(key) != 0;
    }

    public String stringValue(String key) {
        TYPE v = map.get(key);
        return v == null ? null : v.getStringValue();
    }

    public byte getType() {
        return 50;
    }

    public String getTypeName() {
        return "map";
    }

    public String getStringValue() {
        return map.toString();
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
            TcpUtil.setbyte(out, (byte) 50);
            TcpUtil.setint(out, map.size());
            for (Map.Entry<String, TYPE> e : map.entrySet()) {
                TcpUtil.setstring(out, e.getKey());
                TcpUtil.setbytes(out, e.getValue() == null ? NULL.bytes : e.getValue().toBytes());
            }
            return out.toByteArray();
        } catch (Exception e) {
            return new NULL().toBytes();
        }
    }

    public int compareTo(TYPE o) {
        if (o == null)
            return 1;
        if (o instanceof TMAP)
            return equals(o) ? 0 : size() - ((TMAP) o).size();
        return (getType() & 0xFF) - (o.getType() & 0xFF);
    }

    public boolean isString() {
        return false;
    }

    public boolean isNumber() {
        return false;
    }

    public boolean equals(Object o) {
        return o instanceof TMAP && map.equals(((TMAP) o).map);
    }

    public int hashCode() {
        return map.hashCode();
    }

    public String toString() {
        return getStringValue();
    }

    public static TYPE toObject(TypeUtil o) {
        final int count = ByteUtil.getint(o.buf, o.offset);
        o.offset += 4;
        if (count < 0)
            throw new AriesRuntimeException("Invalid TMAP size=" + count);
        TMAP no = new TMAP();
        for (int i = 0; i < count; i++) {
            final int len = ByteUtil.getshort(o.buf, o.offset) & 0xFFFF;
            final String key = ByteUtil.getstring(o.buf, o.offset);
            o.offset += 2 + len;
            no.put(key, o.next());
        }
        return no;
    }

    public static TYPE toObject(InputStream in) {
        final int count = TcpUtil.getint(in);
        if (count < 0)
            throw new AriesRuntimeException("Invalid TMAP size=" + count);
        TMAP no = new TMAP();
        for (int i = 0; i < count; i++) {
            final String key = TcpUtil.getstring(in);
            no.put(key, TypeUtil.next(in));
        }
        return no;
    }
}
