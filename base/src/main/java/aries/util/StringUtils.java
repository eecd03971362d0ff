/*
 * Collects static helpers for null-safe string checks, splitting, joining, trimming, shortening
 * and capturing stack traces.
 */
package aries.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;

public class StringUtils {
    private StringUtils() {
    }

    public static boolean isNone(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotNone(String value) {
        return value != null && !value.isEmpty();
    }

    public static boolean isNotNone(String[] values) {
        return values != null && values.length > 0;
    }

    public static String truncate(String str, int len) {
        // A string longer than len is cut to its first len characters; null and shorter strings
        // are returned as they are.
        return str != null && str.length() > len ? str.substring(0, len) : str;
    }

    /**
     * Each character of delim acts as a separator, and tokens are trimmed with blanks dropped, so
     * token(" a, ,b ", ",") gives ["a", "b"]; null gives an empty array.
     */
    public static String[] token(String value, String delim) {
        if (value == null) return new String[0];

        List<String> arr = new CopyOnWriteArrayList<>();
        final StringTokenizer st = new StringTokenizer(value, delim);
        while (st.hasMoreTokens()) {
            String s = st.nextToken().trim();
            if (!s.isEmpty()) {
                arr.add(s);
            }
        }
        return arr.toArray(new String[0]);
    }

    public static String arrayToString(String[] values, String delim) {
        StringBuilder sb = new StringBuilder();

        if (values == null || values.length < 1) {
            return "";
        }

        // Puts delim only between elements, so ["a","b"] with "-" gives "a-b"; a null element is
        // appended as "null".
        sb.append(values[0]);
        for (int i = 1; i < values.length; i++) {
            sb.append(delim).append(values[i]);
        }

        return sb.toString();
    }

    @Deprecated
    public static String[] stringToArray(String text, String delim) {
        // Splits on delim as literal text and keeps empty pieces: "a,,b" gives ["a", "", "b"] and
        // "a," gives ["a", ""]; null text gives an empty array.
        List<String> array = new CopyOnWriteArrayList<>();

        String cur = text;
        while (cur != null) {
            int i = cur.indexOf(delim);
            if (i < 0) {
                array.add(cur);
                cur = null;
            } else {
                array.add(cur.substring(0, i));
                cur = cur.substring(i + delim.length());
            }
        }

        return array.toArray(new String[0]);
    }

    /**
     * Splits a string; when the split reaches the limit, the unsplit remainder is dropped.
     * Sample: <br/>
     * stringToArray("a,b,c",",", 2) is a 1-element array containing "a".
     *
     * @param value the value to divide
     * @param delim the delimiter pattern
     * @param limit the split limit
     * @return the string array
     */
    public static String[] stringToArray(String value, String delim, int limit) {
        if (value == null || value.isEmpty()) {
            return new String[0];
        }

        // delim is a regular expression, as String.split requires.
        String[] result = value.split(delim, limit);

        // When there are fewer pieces than limit, all are kept: "a,b" with limit 3 gives
        // ["a","b"], while limit 1 gives an empty array.
        return Arrays.copyOf(result, limit == result.length ? result.length - 1 : result.length);
    }

    public static String trim(String str) {
        if (str == null) {
            return null;
        }

        return str.trim();
    }

    /**
     * Returns an empty string for null, otherwise the full printStackTrace output.
     */
    public static String getStackTrace(Throwable throwable) {
        if (throwable != null) {
            final StringWriter writer = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(writer);

            throwable.printStackTrace(printWriter);

            printWriter.flush();
            printWriter.close();

            return writer.toString();
        }

        return "";
    }

    /**
     * Keeps the first length characters and appends the original length, so ("abcdef", 3) gives
     * "abc...(6)"; a non-positive length returns the value unchanged.
     */
    public static String ellipsisIncludeOriginalValueLength(String value, int length) {
        if (length > 0 && value != null && value.length() > length) {
            return value.substring(0, length) + "...(" + value.length() + ")";
        }

        return value;
    }

    /**
     * ("abcdef", 3) gives "abc..."; values no longer than length come back unchanged.
     */
    public static String ellipsis(String value, int length) {
        if (length > 0 && value != null && value.length() > length) {
            return value.substring(0, length) + "...";
        }

        return value;
    }
}
