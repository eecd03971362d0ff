package aries.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hashtable with int keys; any value, null too. Thread-safe; {@link #keys()} enumerates a snapshot.
 */
public class IntKeyHashtable {
    private final Map<Integer, Object> table;

    public IntKeyHashtable() {
        this(107, 1.0f);
    }

    public IntKeyHashtable(int initialCapacity, float loadFactor) {
        table = new HashMap<Integer, Object>(Math.max(1, initialCapacity), loadFactor);
    }

    public synchronized Object get(int key) {
        return table.get(key);
    }

    /**
     * @return the value the key had before, or null
     */
    public synchronized Object put(int key, Object value) {
        return table.put(key, value);
    }

    /**
     * @return the value the key had, or null
     */
    public synchronized Object remove(int key) {
        return table.remove(key);
    }

    public synchronized int size() {
        return table.size();
    }

    public synchronized IntEnumeration keys() {
        return enumerate(new ArrayList<Integer>(table.keySet()));
    }

    static IntEnumeration enumerate(final List<Integer> keys) {
        return new IntEnumeration() {
            private int index = 0;

            public boolean hasMoreInt() {
                return index < keys.size();
            }

            public int nextInt() {
                return keys.get(index++);
            }
        };
    }
}
