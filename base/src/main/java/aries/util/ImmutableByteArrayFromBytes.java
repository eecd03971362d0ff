package aries.util;

public class ImmutableByteArrayFromBytes {
    private ImmutableByteArrayFromBytes() {
    }

    /**
     * Wraps the array without copying: the caller must not change it while the result is in use.
     */
    public static ImmutableByteArray wrap(final byte[] bytes) {
        return new ImmutableByteArray() {
            @Override
            public byte get(int index) {
                return bytes[index];
            }

            @Override
            public int length() {
                return bytes.length;
            }

            @Override
            public void iterate(int start, int end, ByteArrayVisitor visitor) {
                for (int i = start; i < end; i++) {
                    visitor.visit(bytes[i]);
                }
            }

            @Override
            public String toString() {
                return ImmutableByteArrayToString.toStringV2(this);
            }
        };
    }
}
