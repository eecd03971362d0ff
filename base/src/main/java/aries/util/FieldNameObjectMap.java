package aries.util;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The values of the public static final fields of a constant class (the default values of the options), by field
 * name.
 */
public class FieldNameObjectMap {
    private final Map<String, Object> table = new HashMap<String, Object>();

    public Object get(String name) {
        return table.get(name);
    }

    /**
     * @return the value of the field of that name, or null
     */
    public Object getName(String name) {
        return get(name);
    }

    public static FieldNameObjectMap toMap(Class<?> clazz) {
        return toMap(clazz, false, false);
    }

    /**
     * @param toLower                keys in lower case
     * @param includeFirstSuperClass also the fields of the direct super class (below Object); the class's own fields
     *                               win over those of the same name
     */
    public static FieldNameObjectMap toMap(Class<?> clazz, boolean toLower, boolean includeFirstSuperClass) {
        FieldNameObjectMap map = new FieldNameObjectMap();
        if (clazz != null) {
            put(clazz.getDeclaredFields(), map, toLower);
            Class<?> superClass = clazz.getSuperclass();
            if (includeFirstSuperClass && superClass != null && superClass != Object.class) {
                put(superClass.getDeclaredFields(), map, toLower);
            }
        }
        return map;
    }

    private static void put(Field[] fields, FieldNameObjectMap map, boolean toLower) {
        FieldName.put(fields, (Field field) -> {
            String name = toLower ? field.getName().toLowerCase() : field.getName();
            if (!map.table.containsKey(name)) {
                map.table.put(name, field.get(null));
            }
        });
    }
}
