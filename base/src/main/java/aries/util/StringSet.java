/*
 * Stores distinct strings in a hash table of singly linked chains, with the bucket index taken
 * from each string's hash code. put grows the table through rehash once count reaches threshold.
 * The Enumerator walks the buckets from last to first and follows each chain. contains,
 * startsWith, get, put, remove, clear and elements synchronize on the set, while an enumerator
 * reads the table it captured without a lock.
 */
package aries.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class StringSet {
    private transient Entry[] table;
    /**
     * Number of stored strings, kept in step by put, remove and clear.
     */
    private transient int count;
    /**
     * Capacity times loadFactor; inserting a new string when count has reached it triggers rehash.
     */
    private int threshold;
    private final float loadFactor;

    /**
     * Keeps the hash so rehash can place entries without recomputing it.
     */
    private static class Entry {
        int hash;
        String value;
        Entry next;

        protected Entry(int hash, String value, Entry next) {
            this.hash = hash;
            this.value = value;
            this.next = next;
        }
    }

    /**
     * Walks the table it captured at creation, from the last bucket down to index 0, and each
     * chain from head to tail.
     */
    private class Enumerator implements Enumeration {
        Entry[] table;
        int index;
        Entry entry;

        public boolean hasMoreElements() {
            Entry e = entry;
            int i = index;
            final Entry[] t = table;

            // Moves to the next non-empty bucket and stores that position, so a following
            // nextElement resumes from there.
            while (e == null && i > 0) {
                e = t[--i];
            }

            entry = e;

            index = i;

            return e != null;
        }

        public Object nextElement() {
            Entry et = entry;
            int i = index;
            final Entry[] t = table;

            // Repeats the bucket search so nextElement also works without a prior hasMoreElements
            // call.
            while (et == null && i > 0) {
                et = t[--i];
            }

            entry = et;
            index = i;

            if (et != null) {
                Entry e = entry;
                entry = e.next;
                return e.value;
            }

            throw new NoSuchElementException("StringSet Enumerator");
        }

        Enumerator() {
            table = StringSet.this.table;
            index = table.length;
            entry = null;
        }
    }

    private static class EmptyEnumerator implements Enumeration {

        public boolean hasMoreElements() {
            return false;
        }

        public Object nextElement() {
            throw new NoSuchElementException("StringSet Enumerator");
        }

        EmptyEnumerator() {
        }
    }

    public StringSet() {
        this(107, 1.0f);
    }

    public StringSet(int initialCapacity, float loadFactor) {
        // A non-positive capacity falls back to 107; the default of 107 with load factor 1.0 gives
        // a threshold of 107.
        if (initialCapacity <= 0) {
            initialCapacity = 107;
        }

        this.loadFactor = loadFactor;
        table = new Entry[initialCapacity];
        threshold = (int) ((float) initialCapacity * loadFactor);
    }

    public static StringSet createStringSet(String[] values) {
        final StringSet set = new StringSet();

        // A null array gives an empty set, and put skips null elements.
        if (values != null) {
            for (String value : values) {
                set.put(value);
            }
        }

        return set;
    }

    public int size() {
        return count;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public synchronized Enumeration elements() {
        return getEnumeration();
    }

    public synchronized boolean contains(String value) {
        if (value == null) {
            return false;
        } else {
            int hash = value.hashCode();
            Entry[] tab = table;
            // Masking the sign bit keeps the index non-negative: a hash of -5 becomes 2147483643
            // before the modulo.
            int index = (hash & 2147483647) % tab.length;

            for (Entry e = tab[index]; e != null; e = e.next) {
                if (value.equals(e.value)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Returns true when the given value begins with any stored string, scanning every element; for
     * example, a set holding "/api" matches "/api/users".
     */
    public synchronized boolean startsWith(String value) {
        if (value == null) {
            return false;
        }

        for (Enumeration<?> enums = getEnumeration(); enums.hasMoreElements(); ) {
            if (value.startsWith((String) enums.nextElement())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unlike contains, this throws NullPointerException from hashCode when the argument is null.
     */
    public synchronized String get(String value) {
        int hash = value.hashCode();
        Entry[] tab = table;
        int index = (hash & 2147483647) % tab.length;

        for (Entry e = tab[index]; e != null; e = e.next) {
            if (e.value.equals(value)) {
                return e.value;
            }
        }

        return null;
    }

    protected void rehash() {
        final int oldCapacity = table.length;
        final Entry[] oldMap = table;

        // Capacity grows to twice plus one, e.g. from 107 to 215; put calls this while holding its
        // lock.
        int newCapacity = oldCapacity * 2 + 1;
        Entry[] newMap = new Entry[newCapacity];
        threshold = (int) ((float) newCapacity * loadFactor);
        table = newMap;

        for (int i = oldCapacity; i-- > 0; ) {
            for (Entry old = oldMap[i]; old != null; ) {
                Entry entry = old;
                old = old.next;
                int index = (entry.hash & 2147483647) % newCapacity;
                // Each entry is pushed onto the head of its new bucket, so chain order can
                // reverse.
                entry.next = newMap[index];
                newMap[index] = entry;
            }
        }
    }

    public void putAll(StringSet set) {
        Enumeration<?> en = set.elements();

        while (en.hasMoreElements()) {
            put((String) en.nextElement());
        }

    }

    public synchronized String put(String value) {
        if (value == null) {
            return null;
        } else {
            int hash = value.hashCode();
            Entry[] tab = table;
            int index = (hash & 2147483647) % tab.length;

            Entry e;
            for (e = tab[index]; e != null; e = e.next) {
                // When an equal string is already present, count stays unchanged, the stored
                // reference is replaced and the previous one is returned.
                if (e.value.equals(value)) {
                    String old = e.value;
                    e.value = value;
                    return old;
                }
            }

            // The check runs before adding, so with a threshold of 107 the 108th distinct string
            // triggers the grow, and the index is then recomputed for the new length.
            if (count >= threshold) {
                rehash();
                tab = table;
                index = (hash & 2147483647) % tab.length;
            }

            e = new Entry(hash, value, tab[index]);
            tab[index] = e;
            ++count;
            return null;
        }
    }

    public synchronized String remove(String s) {
        if (s == null) {
            return null;
        } else {
            int hash = s.hashCode();
            Entry[] tab = table;
            int index = (hash & 2147483647) % tab.length;
            Entry e = tab[index];
            Entry prev = null;

            while (e != null) {
                if (e.value.equals(s)) {
                    // Unlinks the entry from the previous entry or, for a chain head, from the
                    // bucket slot.
                    if (prev != null) {
                        prev.next = e.next;
                    } else {
                        tab[index] = e.next;
                    }

                    --count;
                    String oldValue = e.value;
                    e.value = null;
                    e.next = null;
                    return oldValue;
                }

                prev = e;
                e = e.next;
            }

            return null;
        }
    }

    public synchronized void clear() {
        Entry[] tab = table;
        // Nulls every bucket from the end down and keeps the current capacity.
        int index = tab.length;

        while (true) {
            --index;

            if (index < 0) {
                count = 0;
                return;
            }

            tab[index] = null;
        }
    }

    private Enumeration getEnumeration() {
        // An empty set returns one shared enumerator that has no elements.
        return (Enumeration) (count == 0 ? emptyEnumerator : new Enumerator());
    }

    private static final EmptyEnumerator emptyEnumerator = new EmptyEnumerator();

    public String[] toStrings() {
        // Element order follows the enumerator: buckets from last to first.
        String[] r = new String[this.size()];
        Enumeration<?> en = elements();

        for (int i = 0; en.hasMoreElements(); ++i) {
            r[i] = (String) en.nextElement();
        }

        return r;
    }
}
