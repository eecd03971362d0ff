package aries.util;

/**
 * Visits every byte of an {@link ImmutableByteArray}.
 */
public class AllIterator {

    private AllIterator() {
    }

    public static void iterate(ImmutableByteArray source, ByteArrayVisitor visitor) {
        source.iterate(0, source.length(), visitor);
    }
}
