package aries.lang;

/**
 * Writes one kind of object in a byte array; the INT cursor is advanced past what is written.
 */
public interface ObjectSerializer<T> {
    /** The number of bytes write() will take. */
    int getLength(T v);

    void write(byte[] out, INT offsetKeeper, T v);
}
