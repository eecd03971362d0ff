package aries.util;

/**
 * A read-only sequence of bytes; parts are merged, cut and wrapped without copying.
 */
public interface ImmutableByteArray {
    byte get(int index);

    int length();

    /**
     * Visits the bytes from start (inclusive) to end (exclusive).
     */
    void iterate(int start, int end, ByteArrayVisitor visitor);
}
