package aries.util;

/**
 * Receives the bytes of an ImmutableByteArray one by one, in order.
 */
public interface ByteArrayVisitor {
    void visit(byte value);
}
