package aries.version;

/**
 * Compares version strings such as {@code 5.6.0.20} or {@code 5.6.4.1-SNAPSHOT}.
 * <p>
 * The parts between '.', '-' and '_' are compared in turn: numbers by value, other parts as text (ignoring case),
 * and a number is above a text part (so {@code 5.6.0-RC1} is below {@code 5.6.0}). A missing part counts as 0, so
 * {@code 5.6} equals {@code 5.6.0}. A null version counts as the empty one.
 */
public class VersionComparator {

    private VersionComparator() {
    }

    /**
     * @return below 0 if v1 is older than v2, 0 if they are the same version, above 0 if v1 is newer
     */
    public static int compare(String v1, String v2) {
        String[] p1 = split(v1);
        String[] p2 = split(v2);
        for (int i = 0, n = Math.max(p1.length, p2.length); i < n; i++) {
            int r = comparePart(i < p1.length ? p1[i] : "0", i < p2.length ? p2[i] : "0");
            if (r != 0) {
                return r;
            }
        }
        return 0;
    }

    private static String[] split(String version) {
        String v = version == null ? "" : version.trim();
        return v.isEmpty() ? new String[0] : v.split("[._-]");
    }

    private static int comparePart(String a, String b) {
        boolean numberA = isNumber(a);
        boolean numberB = isNumber(b);
        if (numberA && numberB) {
            String x = stripZeros(a);
            String y = stripZeros(b);
            return x.length() != y.length() ? Integer.compare(x.length(), y.length()) : Integer.signum(x.compareTo(y));
        }
        if (numberA != numberB) {
            return numberA ? 1 : -1;
        }
        return Integer.signum(a.compareToIgnoreCase(b));
    }

    private static boolean isNumber(String s) {
        if (s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    private static String stripZeros(String digits) {
        int i = 0;
        while (i < digits.length() - 1 && digits.charAt(i) == '0') {
            i++;
        }
        return digits.substring(i);
    }
}
