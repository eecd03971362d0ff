package aries.util;

/**
 * varargs to string in the format, e.g., (1, 2, 3).
 */
public class VarargsToString {
    private VarargsToString() {
    }

    public static String toString(Object... list) {
        // Adds the parentheses; element formatting comes from ImmutableListToString.
        return "(" + ImmutableListToString.toString(ImmutableListUsingArray.wrap(list)) + ")";
    }
}
