package aries.util;

/**
 * Writes a value as the bytes sent to the data server.
 */
public interface Marshaller<T> {
    ImmutableByteArray marshall(T value);
}
