/*
 * Encodes an int through the 64-bit shrinking encoder; INSTANCE exposes the same call as a
 * Marshaller.
 */
package aries.util;

public class ShrankInt32Marshaller {
    public static final Marshaller<Integer> INSTANCE = v -> marshall(v);

    private ShrankInt32Marshaller() {
    }

    public static ImmutableByteArray marshall(int value) {
        return ShrankInt64Marshaller.marshall(value);
    }
}
