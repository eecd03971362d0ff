package aries.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Hashtable with int keys split into a number of separately locked tables (the key picks one), for keys that many
 * threads put and remove at once.
 */
public class BulkSimpleHashMap {
    private final IntKeyHashtable[] bulk;

    /**
     * @param bulkSize        number of tables
     * @param initialCapacity initial capacity of each table
     */
    public BulkSimpleHashMap(int bulkSize, int initialCapacity, float loadFactor) {
        bulk = new IntKeyHashtable[Math.max(1, bulkSize)];
        for (int i = 0; i < bulk.length; i++) {
            bulk[i] = new IntKeyHashtable(initialCapacity, loadFactor);
        }
    }

    private IntKeyHashtable table(int key) {
        return bulk[(key & 0x7FFFFFFF) % bulk.length];
    }

    public Object get(int key) {
        return table(key).get(key);
    }

    public Object put(int key, Object value) {
        return table(key).put(key, value);
    }

    public Object remove(int key) {
        return table(key).remove(key);
    }

    public int size() {
        int size = 0;
        for (IntKeyHashtable table : bulk) {
            size += table.size();
        }
        return size;
    }

    /**
     * @return the keys (Integer) of all tables at the time of the call
     */
    public Enumeration<Integer> keys() {
        List<Integer> keys = new ArrayList<Integer>();
        for (IntKeyHashtable table : bulk) {
            for (IntEnumeration e = table.keys(); e.hasMoreInt(); ) {
                keys.add(e.nextInt());
            }
        }
        return Collections.enumeration(keys);
    }
}
