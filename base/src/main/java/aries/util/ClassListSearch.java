package aries.util;

import java.util.SortedMap;

/**
 * One way of searching the loaded classes (by name, by super class, by interface).
 */
public interface ClassListSearch {

    /**
     * Hands each class of {@code all} (class name to class) that matches the keyword to the acceptor.
     */
    void search(SortedMap<String, ClassInfoProvidable> all, String keyword, ClassListSearchAcceptor acceptor);
}
