package aries.util;

public class BytesFromImmutableByteArray {
    private BytesFromImmutableByteArray() {
    }

    /**
     * Copies the content into a new array.
     */
    public static byte[] create(ImmutableByteArray array) {
        final byte[] bytes = new byte[array.length()];
        array.iterate(0, bytes.length, new ByteArrayVisitor() {
            int i = 0;

            @Override
            public void visit(byte value) {
                bytes[i++] = value;
            }
        });
        return bytes;
    }
}
