/*
 * Collects the field names of a class's public static final String constants into a HashedVector,
 * where they can be looked up by name or by index. It can also add the direct superclass's
 * constants, but never those of further ancestors or of java.lang.Object.
 */
package aries.util;

import java.lang.reflect.Field;

public class FieldNameVector {
    private final HashedVector table = new HashedVector();

    public boolean hasName(String key) {
        return table.containsKey(key);
    }

    public String get(int index) {
        return (String) (table.get(index));
    }

    public int getIndex(String fieldName) {
        return table.getIndex(fieldName);
    }

    public String put(String value) {
        // The field name is stored as both key and value.
        return (String) table.put(value, value);
    }

    public int size() {
        return table.size();
    }

    public static FieldNameVector toMap(Class<?> clazz) {
        return toMap(clazz, false, false);
    }

    public static FieldNameVector toMap(Class<?> clazz, boolean toLower, boolean includeFirstSuperClass) {
        FieldNameVector fieldNameVector = new FieldNameVector();

        if (clazz != null) {
            put(clazz.getDeclaredFields(), fieldNameVector, toLower);
        }

        if (clazz != null && includeFirstSuperClass) {
            toMapWithFirstSuperClass(clazz.getSuperclass(), toLower, fieldNameVector);
        }


        return fieldNameVector;
    }

    /**
     * Only one level up is read; the superclass's own parents are not visited.
     */
    private static void toMapWithFirstSuperClass(Class<?> clazz, boolean toLower, FieldNameVector fieldNameVector) {
        if (clazz == null) {
            return;
        }

        if ("java.lang.Object".equals(clazz.getName())) {
            return;
        }

        put(clazz.getDeclaredFields(), fieldNameVector, toLower);
    }

    public static void put(Field[] fields, FieldNameVector vector, boolean toLower) {
        FieldName.put(fields, (Field field) -> {
            // Only String-valued constants count; the stored entry is the field's name, not its
            // value.
            Object value = field.get(null);
            if (value instanceof String) {
                String name = field.getName();
                vector.put(toLower ? name.toLowerCase() : name);
            }
        });
    }

}
