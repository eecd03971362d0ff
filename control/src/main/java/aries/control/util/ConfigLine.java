package aries.control.util;

import java.lang.reflect.Array;

/**
 * An option and its values as strings, as it stands on a line of the configuration file.
 */
public class ConfigLine {
    private final String name;
    private final String[] values;

    public ConfigLine(String name, String[] values) {
        this.name = name;
        this.values = values == null ? new String[0] : values.clone();
    }

    /**
     * @param value a default value: a String, a boxed primitive or an array of them
     */
    public ConfigLine(String name, Object value) {
        this.name = name;
        if (value != null && value.getClass().isArray()) {
            this.values = new String[Array.getLength(value)];
            for (int i = 0; i < values.length; i++) {
                values[i] = String.valueOf(Array.get(value, i));
            }
        } else {
            this.values = value == null ? new String[0] : new String[] { String.valueOf(value) };
        }
    }

    public String[] getValues() {
        return values;
    }

    @Override
    public String toString() {
        return name + " = " + String.join(",", values);
    }
}
