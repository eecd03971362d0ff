package aries.util;

/**
 * Hashtable with int keys (hash codes of names) and any value; see {@link IntKeyHashtable}.
 */
public class SimpleHashMap extends IntKeyHashtable {

    public SimpleHashMap(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }
}
