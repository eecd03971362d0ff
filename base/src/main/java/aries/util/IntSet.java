package aries.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Set of ints (hashes of texts, hash codes of threads). Thread-safe; {@link #elements()} enumerates a snapshot.
 */
public class IntSet {
    private final Set<Integer> set;

    public IntSet() {
        this(107, 1.0f);
    }

    public IntSet(int initialCapacity, float loadFactor) {
        set = new HashSet<Integer>(Math.max(1, initialCapacity), loadFactor);
    }

    /**
     * @return 0 if the value was added, else the value, which was there already
     */
    public synchronized int put(int value) {
        return set.add(value) ? 0 : value;
    }

    public synchronized boolean contains(int value) {
        return set.contains(value);
    }

    /**
     * @return the value if the set holds it, else 0
     */
    public int getFast(int value) {
        return contains(value) ? value : 0;
    }

    public synchronized void remove(int value) {
        set.remove(value);
    }

    public synchronized int size() {
        return set.size();
    }

    public synchronized boolean isEmpty() {
        return set.isEmpty();
    }

    public synchronized IntEnumeration elements() {
        return IntKeyHashtable.enumerate(new ArrayList<Integer>(set));
    }
}
