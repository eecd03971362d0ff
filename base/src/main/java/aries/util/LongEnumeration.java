package aries.util;

/**
 * Enumeration of long keys, without boxing.
 */
public interface LongEnumeration {

    boolean hasMoreLong();

    long nextLong();
}
