package aries.util;

/**
 * Enumeration of int keys, without boxing.
 */
public interface IntEnumeration {

    boolean hasMoreInt();

    int nextInt();
}
