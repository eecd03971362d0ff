package aries.util;

public class Float32Marshaller {
    private Float32Marshaller() {
    }

    /**
     * The IEEE 754 bits, 4 bytes big-endian.
     */
    public static ImmutableByteArray marshall(float value) {
        return Int32Marshaller.marshall(Float.floatToIntBits(value));
    }
}
