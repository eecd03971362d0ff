package aries.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Hashtable keyed by threads, found by the thread or by its hash code alone (the key that other tables keep of a
 * thread). Thread-safe; {@link #keys()} and {@link #elements()} enumerate a snapshot.
 */
public class ThreadKeyHashtable {
    private Entry[] table;
    private int count;
    private int threshold;
    private final float loadFactor;

    private static class Entry {
        final int hash;
        final Object key;
        Object value;
        Entry next;

        Entry(int hash, Object key, Object value, Entry next) {
            this.hash = hash;
            this.key = key;
            this.value = value;
            this.next = next;
        }
    }

    public ThreadKeyHashtable(int initialCapacity, float loadFactor) {
        if (initialCapacity <= 0) {
            initialCapacity = 107;
        }
        this.loadFactor = loadFactor;
        table = new Entry[initialCapacity];
        threshold = (int) (initialCapacity * loadFactor);
    }

    private int index(int hash) {
        return (hash & 0x7FFFFFFF) % table.length;
    }

    private Entry find(Object key) {
        int hash = key.hashCode();
        for (Entry e = table[index(hash)]; e != null; e = e.next) {
            if (e.hash == hash && e.key.equals(key)) {
                return e;
            }
        }
        return null;
    }

    public synchronized Object get(Object key) {
        Entry e = key == null ? null : find(key);
        return e == null ? null : e.value;
    }

    /**
     * @return the value of a thread whose hash code is the given one, or null
     */
    public synchronized Object get(int hashCode) {
        for (Entry e = table[index(hashCode)]; e != null; e = e.next) {
            if (e.hash == hashCode) {
                return e.value;
            }
        }
        return null;
    }

    public synchronized boolean containsKey(Thread key) {
        return key != null && find(key) != null;
    }

    /**
     * @return the value the thread had before, or null
     */
    public synchronized Object put(Thread key, Object value) {
        Entry e = find(key);
        if (e != null) {
            Object old = e.value;
            e.value = value;
            return old;
        }
        if (count >= threshold) {
            rehash();
        }
        int hash = key.hashCode();
        int index = index(hash);
        table[index] = new Entry(hash, key, value, table[index]);
        count++;
        return null;
    }

    /**
     * @return the value the thread had, or null
     */
    public synchronized Object remove(Thread key) {
        int hash = key.hashCode();
        int index = index(hash);
        for (Entry e = table[index], prev = null; e != null; prev = e, e = e.next) {
            if (e.hash == hash && e.key.equals(key)) {
                if (prev == null) {
                    table[index] = e.next;
                } else {
                    prev.next = e.next;
                }
                count--;
                return e.value;
            }
        }
        return null;
    }

    private void rehash() {
        Entry[] old = table;
        table = new Entry[old.length * 2 + 1];
        threshold = (int) (table.length * loadFactor);
        for (Entry head : old) {
            for (Entry e = head; e != null; ) {
                Entry next = e.next;
                int index = index(e.hash);
                e.next = table[index];
                table[index] = e;
                e = next;
            }
        }
    }

    public synchronized int size() {
        return count;
    }

    /**
     * @return the threads
     */
    public synchronized Enumeration keys() {
        return snapshot(true);
    }

    /**
     * @return the values
     */
    public synchronized Enumeration elements() {
        return snapshot(false);
    }

    private Enumeration<Object> snapshot(boolean keys) {
        List<Object> list = new ArrayList<Object>(count);
        for (Entry head : table) {
            for (Entry e = head; e != null; e = e.next) {
                list.add(keys ? e.key : e.value);
            }
        }
        return Collections.enumeration(list);
    }
}
