/*
 * Hands out shared one-byte ImmutableByteArray instances, one per possible byte value, all built
 * once when the class loads.
 */
package aries.util;

public class SingleElementImmutableByteArray {
    private static final ImmutableByteArray[] CACHE = new ImmutableByteArray[256];

    static {
        for (int i = 0; i < 256; ++i) {

            // Slot i holds value i - 128, so slot 0 is -128 and slot 255 is 127.
            final byte value = (byte) (i - 128);

            CACHE[i] = new ImmutableByteArray() {

                @Override
                public byte get(int index) {
                    return value;
                }

                @Override
                public int length() {

                    return 1;
                }

                @Override
                public void iterate(int start, int end, ByteArrayVisitor visitor) {

                    // Only a span of exactly one element visits the byte; any other span visits
                    // nothing.
                    if (end - start == 1) {

                        visitor.visit(value);

                    }

                }

                public String toString() {

                    return ImmutableByteArrayToString.toStringV2(this);

                }
            };
        }
    }

    private SingleElementImmutableByteArray() {
    }

    public static ImmutableByteArray create(byte b) {

        // A byte lies in -128..127, so b + 128 always indexes 0..255; for example, -1 maps to slot
        // 127.
        return CACHE[b + 128];
    }
}
