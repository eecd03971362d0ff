package aries.util;

public class ImmutableByteArrayToString {
    private ImmutableByteArrayToString() {
    }

    /**
     * e.g. "[00 0a ff]"
     */
    public static String toStringV2(ImmutableByteArray array) {
        final StringBuilder sb = new StringBuilder("[");
        array.iterate(0, array.length(), value -> {
            if (sb.length() > 1) {
                sb.append(' ');
            }
            sb.append(Character.forDigit((value >> 4) & 0xF, 16)).append(Character.forDigit(value & 0xF, 16));
        });
        return sb.append(']').toString();
    }
}
