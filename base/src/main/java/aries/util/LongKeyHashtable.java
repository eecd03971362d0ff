package aries.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Hashtable with long keys (such as thread ids); any value. Thread-safe.
 */
public class LongKeyHashtable {
    private final Map<Long, Object> table = new HashMap<Long, Object>();

    public synchronized Object get(long key) {
        return table.get(key);
    }

    /**
     * @return the value the key had before, or null
     */
    public synchronized Object put(long key, Object value) {
        return table.put(key, value);
    }
}
