package aries.util;

import java.util.Arrays;

/**
 * Sorted copies of arrays and enumerations.
 */
public class SortUtil {

    private SortUtil() {
    }

    /**
     * @return the first {@code size} values, sorted
     */
    public static String[] sort(String[] values, int size) {
        String[] sorted = Arrays.copyOf(values, size);
        Arrays.sort(sorted);
        return sorted;
    }

    /**
     * @return at most {@code size} values of the enumeration, sorted
     */
    public static int[] sort_int(IntEnumeration values, int size) {
        int[] sorted = new int[size];
        int count = 0;
        while (count < size && values.hasMoreInt()) {
            sorted[count++] = values.nextInt();
        }
        sorted = Arrays.copyOf(sorted, count);
        Arrays.sort(sorted);
        return sorted;
    }
}
