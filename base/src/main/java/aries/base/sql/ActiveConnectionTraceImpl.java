/*
 * Stores traced objects in a BulkSimpleHashMap keyed by int; release removes the entry under the
 * object's own hashCode and ignores null.
 */
package aries.base.sql;

import aries.util.BulkSimpleHashMap;

import java.util.Enumeration;

public class ActiveConnectionTraceImpl implements IActiveConnectionTrace {
    private final BulkSimpleHashMap data = new BulkSimpleHashMap(107, 107, 1.0f);

    public Object get(int key) {
        return data.get(key);
    }

    public int size() {
        return data.size();
    }

    public void put(int key, Object o) {
        data.put(key, o);
    }

    public void remove(int key) {
        data.remove(key);
    }

    public void removeAll() {
        try {
            // Keys come back as Number objects and are removed one by one; any exception ends the
            // sweep quietly and can leave entries behind.
            Enumeration e = data.keys();
            while (e.hasMoreElements()) {
                Number key = (Number) e.nextElement();
                data.remove(key.intValue());
            }
        } catch (Exception ex) {
        }
    }

    public void release(Object o) {
        if (o != null) {
            remove(o.hashCode());
        }
    }
}
