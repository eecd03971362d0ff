package aries.base.util;

import aries.util.FieldName;

import java.util.HashMap;
import java.util.Map;

/**
 * The names of the public static final String fields of a class, looked up by the field's value
 * (e.g. AgentCmdDef: "12070" -> "AgentConfig_setTargetGuidExtractionSetting").
 */
public class FieldNameStringMap {

    private final Map<String, String> names = new HashMap<String, String>();

    public static FieldNameStringMap toMap(Class<?> clazz) {
        FieldNameStringMap map = new FieldNameStringMap();
        FieldName.put(clazz.getDeclaredFields(), field -> {
            Object value = field.get(null);
            if (value instanceof String) {
                map.names.put((String) value, field.getName());
            }
        });
        return map;
    }

    /**
     * @return the name of the field holding that value, or null
     */
    public String getName(String value) {
        return names.get(value);
    }
}
