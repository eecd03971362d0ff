package aries.util;

import aries.base.MessageId;
import aries.base.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The agent's configuration as written in its files (jennifer.conf, the dot-config file, the embedded
 * config/jennifer.ctr.ini), one {@code key = value} a line.
 * <ul>
 * <li>Blank lines, lines starting with '#' or '!' and lines without a key before '=' are skipped; key and value
 * are trimmed.</li>
 * <li>A key can hold several values: a line lists them separated by ';', and a key written on several lines holds
 * the values of all its lines, in order ({@link #getPropertyList}).</li>
 * <li>'\\' stands for '\' and '\;' for a ';' that doesn't separate values; any other '\' is kept.</li>
 * <li>{@link #getProperty} gives the key's last line, escapes resolved (a single-valued option written twice
 * takes its last value).</li>
 * </ul>
 * The keys of a loaded file replace the lines those keys had before. Thread-safe.
 */
public class SimpleProperties {
    /** the lines of each key as written, escapes unresolved */
    private final Map<String, List<String>> table = new LinkedHashMap<String, List<String>>();

    public SimpleProperties() {
    }

    /**
     * Loads an entry of a jar (zip) file; empty when the file or the entry is missing.
     */
    public SimpleProperties(File jarFile, String entryName) {
        if (!jarFile.isFile()) {
            return;
        }
        try (ZipFile zip = new ZipFile(jarFile)) {
            ZipEntry entry = zip.getEntry(entryName);
            if (entry != null) {
                try (InputStream in = zip.getInputStream(entry)) {
                    load(in);
                }
            }
        } catch (IOException e) {
            Logger.info(MessageId.I001, e);
        }
    }

    /**
     * Loads UTF-8 text.
     */
    public void load(InputStream in) throws IOException {
        load(in, null);
    }

    /**
     * @param encoding the text's encoding, UTF-8 when empty or unknown
     */
    public void load(InputStream in, String encoding) throws IOException {
        Map<String, List<String>> loaded = new LinkedHashMap<String, List<String>>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, CharSet.getCharset(encoding)));
        for (String line; (line = reader.readLine()) != null; ) {
            String key = keyOf(line);
            if (key != null) {
                List<String> lines = loaded.get(key);
                if (lines == null) {
                    lines = new ArrayList<String>();
                    loaded.put(key, lines);
                }
                lines.add(valueOf(line));
            }
        }
        synchronized (this) {
            table.putAll(loaded);
        }
    }

    /**
     * @return the key of a {@code key = value} line, null for a line that holds none
     */
    public static String keyOf(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.charAt(0) == '#' || trimmed.charAt(0) == '!') {
            return null;
        }
        int equals = trimmed.indexOf('=');
        String key = equals < 0 ? "" : trimmed.substring(0, equals).trim();
        return key.isEmpty() ? null : key;
    }

    /**
     * @return the value of a line that has a key, as written
     */
    public static String valueOf(String line) {
        return line.substring(line.indexOf('=') + 1).trim();
    }

    /**
     * @return the value written so that it reads back as one value
     */
    public static String escape(String value) {
        return value.replace("\\", "\\\\").replace(";", "\\;");
    }

    private static String unescape(String text) {
        if (text.indexOf('\\') < 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length() && (text.charAt(i + 1) == '\\' || text.charAt(i + 1) == ';')) {
                c = text.charAt(++i);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static void split(String text, List<String> values) {
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == ';') {
                String value = unescape(text.substring(start, i)).trim();
                if (!value.isEmpty()) {
                    values.add(value);
                }
                start = i + 1;
            } else if (text.charAt(i) == '\\' && i + 1 < text.length()) {
                i++;
            }
        }
    }

    public synchronized String getProperty(String key) {
        List<String> lines = table.get(key);
        return lines == null ? null : lines.isEmpty() ? "" : unescape(lines.get(lines.size() - 1));
    }

    public String getProperty(String key, String def) {
        String value = getProperty(key);
        return value == null ? def : value;
    }

    public Object get(String key) {
        return getProperty(key);
    }

    /**
     * @return the values of the key, none if absent
     */
    public String[] getPropertyList(String key) {
        return getPropertyList(key, new String[0]);
    }

    /**
     * @return the values of all lines of the key (empty ones left out), {@code def} if the key is absent
     */
    public synchronized String[] getPropertyList(String key, String[] def) {
        List<String> lines = table.get(key);
        if (lines == null) {
            return def;
        }
        List<String> values = new ArrayList<String>();
        for (String line : lines) {
            split(line, values);
        }
        return values.toArray(new String[0]);
    }

    public void setProperty(String key, String value) {
        put(key, value);
    }

    /**
     * Sets the key to one line: a String as if written in the file; the values of a String[], StringSet or
     * collection each as one value; another object as its text. Null removes the key.
     */
    public synchronized void put(String key, Object value) {
        if (value == null) {
            table.remove(key);
            return;
        }
        String line;
        if (value instanceof String) {
            line = (String) value;
        } else if (value instanceof String[] || value instanceof StringSet || value instanceof Collection) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : Arrays.asList(value instanceof String[] ? (String[]) value : ((StringSet) value).toStrings());
            StringBuilder sb = new StringBuilder();
            String separator = "";
            for (Object one : values) {
                sb.append(separator).append(escape(String.valueOf(one)));
                separator = ";";
            }
            line = sb.toString();
        } else {
            line = String.valueOf(value);
        }
        List<String> lines = new ArrayList<String>();
        lines.add(line);
        table.put(key, lines);
    }

    /**
     * Takes the keys of the other properties, with their lines.
     */
    public void addAll(SimpleProperties other) {
        Map<String, List<String>> copy;
        synchronized (other) {
            copy = new LinkedHashMap<String, List<String>>(other.table);
        }
        synchronized (this) {
            table.putAll(copy);
        }
    }

    public synchronized boolean containsKey(String key) {
        return table.containsKey(key);
    }

    public synchronized boolean isEmpty() {
        return table.isEmpty();
    }

    public synchronized void clear() {
        table.clear();
    }

    public synchronized Enumeration<String> keys() {
        return Collections.enumeration(new ArrayList<String>(table.keySet()));
    }

    public Enumeration<String> propertyNames() {
        return keys();
    }
}
