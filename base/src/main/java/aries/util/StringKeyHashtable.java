package aries.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Hashtable with String keys; any value, null too (a configured key without value). Thread-safe; {@link #keys()}
 * enumerates a snapshot.
 */
public class StringKeyHashtable {
    private final Map<String, Object> table;

    public StringKeyHashtable() {
        this(107, 1.0f);
    }

    public StringKeyHashtable(int initialCapacity, float loadFactor) {
        table = new HashMap<String, Object>(Math.max(1, initialCapacity), loadFactor);
    }

    public synchronized Object get(String key) {
        return table.get(key);
    }

    /**
     * @return the value the key had before, or null
     */
    public synchronized Object put(String key, Object value) {
        return table.put(key, value);
    }

    /**
     * @return the value the key had, or null
     */
    public synchronized Object remove(String key) {
        return table.remove(key);
    }

    public synchronized int size() {
        return table.size();
    }

    public synchronized boolean isEmpty() {
        return table.isEmpty();
    }

    public synchronized Enumeration<String> keys() {
        return Collections.enumeration(new ArrayList<String>(table.keySet()));
    }
}
