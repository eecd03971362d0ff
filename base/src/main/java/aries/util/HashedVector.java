package aries.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Map that keeps its entries in the order they were first put: a value is found by its key or by its index.
 * Putting a key again replaces its value in place. Thread-safe.
 */
public class HashedVector {
    private final Map<Object, Integer> indexes;
    private final List<Object> values = new ArrayList<Object>();

    public HashedVector() {
        this(16, 0.75f);
    }

    public HashedVector(int initialCapacity, float loadFactor) {
        indexes = new HashMap<Object, Integer>(Math.max(1, initialCapacity), loadFactor);
    }

    /**
     * @return the value the key had before, or null
     */
    public synchronized Object put(Object key, Object value) {
        Integer index = indexes.get(key);
        if (index != null) {
            return values.set(index, value);
        }
        indexes.put(key, values.size());
        values.add(value);
        return null;
    }

    public synchronized Object get(Object key) {
        Integer index = indexes.get(key);
        return index == null ? null : values.get(index);
    }

    /**
     * @return the value put as the index-th new key
     */
    public synchronized Object get(int index) {
        return values.get(index);
    }

    public synchronized boolean containsKey(Object key) {
        return indexes.containsKey(key);
    }

    /**
     * @return the index of the key, -1 if absent
     */
    public synchronized int getIndex(Object key) {
        Integer index = indexes.get(key);
        return index == null ? -1 : index;
    }

    public synchronized int size() {
        return values.size();
    }

    public synchronized boolean isEmpty() {
        return values.isEmpty();
    }
}
