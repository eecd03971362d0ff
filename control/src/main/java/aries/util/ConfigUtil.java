package aries.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the text of a configuration file (see {@link SimpleProperties} for its form) line by line, keeping its
 * comments and the order of its lines.
 */
public class ConfigUtil {
    private final List<String> lines = new ArrayList<String>();

    /**
     * @param text the file's text, null or empty for a new file
     */
    public ConfigUtil(String text) {
        if (text != null && !text.isEmpty()) {
            for (String line : text.split("\r?\n")) {
                lines.add(line);
            }
        }
    }

    /**
     * @return whether a line sets the key to a value that is not empty
     */
    public boolean isNotNull(String key) {
        for (String line : lines) {
            if (key.equals(SimpleProperties.keyOf(line)) && !SimpleProperties.valueOf(line).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every line of the key.
     */
    public void remove(String key) {
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (key.equals(SimpleProperties.keyOf(lines.get(i)))) {
                lines.remove(i);
            }
        }
    }

    /**
     * Sets the key to the value as written: in place of its first line (its other lines removed), else in a new last
     * line.
     */
    public void update(String key, String value) {
        String line = key + " = " + value;
        int first = -1;
        for (int i = 0; i < lines.size(); i++) {
            if (key.equals(SimpleProperties.keyOf(lines.get(i)))) {
                first = i;
                break;
            }
        }
        if (first < 0) {
            lines.add(line);
            return;
        }
        remove(key);
        lines.add(first, line);
    }

    /**
     * Sets the key to the values, each read back as one value.
     */
    public void update(String key, String[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : ";").append(SimpleProperties.escape(values[i]));
        }
        update(key, sb.toString());
    }

    /**
     * @return the text, a line separator after each line
     */
    public String getFullString() {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(line).append(System.lineSeparator());
        }
        return sb.toString();
    }
}
