package aries.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Set of longs (keys of traced objects). Thread-safe; {@link #elements()} enumerates a snapshot.
 */
public class LongSet {
    private final Set<Long> set;

    public LongSet(int initialCapacity, float loadFactor) {
        set = new HashSet<Long>(Math.max(1, initialCapacity), loadFactor);
    }

    public synchronized void put(long value) {
        set.add(value);
    }

    public synchronized boolean contains(long value) {
        return set.contains(value);
    }

    public synchronized boolean isEmpty() {
        return set.isEmpty();
    }

    public synchronized LongEnumeration elements() {
        final List<Long> values = new ArrayList<Long>(set);
        return new LongEnumeration() {
            private int index = 0;

            public boolean hasMoreLong() {
                return index < values.size();
            }

            public long nextLong() {
                return values.get(index++);
            }
        };
    }
}
