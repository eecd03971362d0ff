/*
 * Two-way map between int keys and names, built from a class's numeric public static final
 * constants, so a value can be turned into its constant name and back. table maps key to name and
 * name2id maps name to key, and put and remove update both.
 */
package aries.util;

import java.lang.reflect.Field;

public class FieldNameMap {
    private final IntKeyHashtable table = new IntKeyHashtable();

    private final StringKeyHashtable name2id = new StringKeyHashtable();

    private int keyMax = 0;

    /**
     * A null or unknown name returns 0, the same result as a constant whose value is 0.
     */
    public int getKey(String name) {
        if (name == null) {
            return 0;
        }
        Integer key = (Integer) name2id.get(name);
        if (key != null) {
            return key;
        } else {
            return 0;
        }
    }

    /**
     * The narrowing cast keeps only the low 8 bits, so keys outside the byte range wrap.
     */
    public byte getByteKey(String name) {
        return (byte) getKey(name);
    }

    public short getShortKey(String name) {
        return (short) getKey(name);
    }

    public String getName(int key) {
        return (String) (table.get(key));
    }

    public IntEnumeration keys() {
        return table.keys();
    }

    public int[] keyArray() {
        // Keys are returned in ascending order, sorted by SortUtil.
        return SortUtil.sort_int(keys(), size());
    }

    public short[] shortKeys() {
        int[] keys = keyArray();
        short[] shortKeys = new short[keys.length];
        int count = keys.length;
        for (int i = 0; i < count; i++) {
            // Each key is checked to fit in a short before the narrowing cast.
            Assertion.check(keys[i] >= Short.MIN_VALUE && keys[i] <= Short.MAX_VALUE);
            shortKeys[i] = (short) keys[i];
        }
        return shortKeys;
    }

    /**
     * If two keys share a name, name2id keeps the later key while table keeps both. Reusing a key
     * leaves its old name still mapped in name2id.
     */
    public String put(int key, String value) {
        name2id.put(value, key);
        return (String) table.put(key, value);
    }

    public String remove(int key) {
        String s = (String) (table.remove(key));
        name2id.remove(s);
        return s;
    }

    public int size() {
        return table.size();
    }

    public String getName(int key, String string) {
        String value = getName(key);
        return (value == null) ? string : value;
    }

    public static FieldNameMap toMap(Class<?> c) {
        return toMap(c, false);
    }

    public static FieldNameMap toMap(Class<?> c, boolean toLower) {
        if (c == null) {
            return new FieldNameMap();
        } else {
            return toMap(c.getDeclaredFields(), new FieldNameMap(), toLower);
        }
    }

    /**
     * Constants that aren't a Number are ignored. Others are narrowed with intValue, so a long or
     * double value may become a truncated key. A field FOO = 3 with toLower gives put(3, "foo"),
     * and keyMax records the largest key seen.
     */
    public static FieldNameMap toMap(Field[] fields, FieldNameMap map, boolean toLower) {
        FieldName.put(fields, (Field field) -> {
            Object value = field.get(null);
            String name = field.getName();
            if (value instanceof Number) {
                int num = ((Number) value).intValue();
                if (num > map.keyMax) {
                    map.keyMax = num;
                }
                map.put(num, toLower ? name.toLowerCase() : name);
            }
        });
        return map;
    }
}
