package aries.util;

public class ImmutableListToString {
    private ImmutableListToString() {
    }

    /**
     * e.g. "1, a, [2, 3]" (arrays are printed as lists)
     */
    public static String toString(ImmutableList<?> list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(ArrayAsListAdjuster.adjust(list.getItem(i)));
        }
        return sb.toString();
    }

    /**
     * e.g. "[1, a, [2, 3]]"
     */
    public static String toStringV2(ImmutableList<?> list) {
        return "[" + toString(list) + "]";
    }
}
