package aries.control.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A set of {@link Include} items (e.g. the methods of a MethodSelector) that answers whether one of them includes
 * a given item; items that include each other have the same hash code.
 */
public class IncludeSet {
    private final Map<Integer, List<Include>> items = new ConcurrentHashMap<Integer, List<Include>>();
    private final AtomicInteger size = new AtomicInteger();

    public void put(Include item) {
        List<Include> bucket = items.computeIfAbsent(item.hashCode(), k -> new CopyOnWriteArrayList<Include>());
        if (!bucket.contains(item)) {
            bucket.add(item);
            size.incrementAndGet();
        }
    }

    /**
     * @return true if an item of the set includes the given one
     */
    public boolean include(Include item) {
        List<Include> bucket = items.get(item.hashCode());
        if (bucket == null) {
            return false;
        }
        for (Include element : bucket) {
            if (element.include(item)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return size.get();
    }

    public boolean isEmpty() {
        return size.get() == 0;
    }
}
