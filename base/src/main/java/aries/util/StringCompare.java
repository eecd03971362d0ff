/*
 * Matches strings against a rule that may use '*' as a wildcard at the start, at the end and at
 * one inner position. The constructor parses the rule once into a mode and the literal pieces that
 * mode needs. include then tests a string with startsWith, endsWith, contains or indexOf.
 * Equality, hashing and ordering all go by the rule text alone.
 */
package aries.util;

public class StringCompare implements Comparable {
    private final static int COMP_START = 1;
    private final static int COMP_END = 2;
    private final static int COMP_BOTH = 3;
    private final static int COMP_INDEXOF = 4;
    private final static int COMP_EQUAL = 5;
    private final static int COMP_INDEXOF2 = 6;
    private final static int COMP_INDEXOF_END = 7;
    private final static int COMP_START_INDEXOF = 8;
    /**
     * Chosen once in the constructor; of start, end, mid and mid2, only the pieces that this mode
     * reads are set.
     */
    private final int mode;
    private final String rule;
    private String start;
    private String end;
    private String mid;
    private String mid2;

    public boolean equals(Object obj) {

        if (obj == this) {

            return true;

        }

        if (obj instanceof StringCompare) {

            return rule.equals(((StringCompare) obj).rule);

        }

        return false;
    }

    public int hashCode() {

        return rule.hashCode();
    }

    public int compareTo(Object o) {
        if (o == this) {
            return 0;
        }

        if (o instanceof StringCompare) {
            return rule.compareTo(((StringCompare) o).rule);
        }

        // This object sorts before any object that is not a StringCompare.
        return -1;
    }

    public StringCompare(String rule) {

        this.rule = rule;
        final int len = rule.length();

        // Empty and one-character rules, including a lone "*", are matched by plain equality.
        if (len < 2) {
            mode = COMP_EQUAL;

            mid = rule;

            return;
        }

        final boolean startsWith = rule.startsWith("*");
        final boolean endsWith = rule.endsWith("*");
        // x is the first '*' after position 0. It counts as inner only when it is not the last
        // character, and any later '*' stays literal inside the pieces.
        final int x = rule.indexOf("*", 1);
        final boolean indexOf = x > 0 && x < len - 1;

        // Examples: "*a*b*" gives INDEXOF2 with mid a and mid2 b, "*a*b" gives INDEXOF_END, "a*b*"
        // gives START_INDEXOF, and "a*b" gives BOTH with start a and end b.
        if (indexOf) {
            if (startsWith && endsWith) {
                mode = COMP_INDEXOF2;
                mid = rule.substring(1, x);
                mid2 = rule.substring(x + 1, len - 1);
            } else if (startsWith) {
                mode = COMP_INDEXOF_END;
                mid = rule.substring(1, x);
                end = rule.substring(x + 1);
            } else if (endsWith) {
                mode = COMP_START_INDEXOF;
                start = rule.substring(0, x);
                mid = rule.substring(x + 1, len - 1);
            } else {
                mode = COMP_BOTH;
                start = rule.substring(0, x);
                end = rule.substring(x + 1);
            }
        } else if (startsWith && endsWith) {
            mode = COMP_INDEXOF;
            mid = rule.substring(1, len - 1);
        } else if (startsWith) {
            mode = COMP_END;
            end = rule.substring(1);
        } else if (endsWith) {
            mode = COMP_START;
            start = rule.substring(0, len - 1);
        } else {
            mode = COMP_EQUAL;
            mid = rule;
        }
    }

    public boolean include(String s) {

        // Null or empty input never matches, whatever the rule.
        if (s != null && !s.isEmpty()) {

            try {
                switch (mode) {
                    case COMP_BOTH:
                        return s.startsWith(start) && s.endsWith(end);
                    case COMP_END:
                        return s.endsWith(end);
                    case COMP_START:
                        return s.startsWith(start);
                    case COMP_EQUAL:
                        return s.equals(mid);
                    case COMP_INDEXOF:
                        return s.contains(mid);
                    case COMP_INDEXOF2: {
                        final int x = s.indexOf(mid);
                        // mid2 is searched only after the end of the first mid match, so "*ab*cd*"
                        // matches "xabcd" but not "cdab".
                        return x < 0 ? false : s.indexOf(mid2, x + mid.length()) >= 0;
                    }
                    case COMP_INDEXOF_END:
                        return s.contains(mid) && s.endsWith(end);
                    case COMP_START_INDEXOF:
                        return s.startsWith(start) && s.contains(mid);
                }
            } catch (Exception e) {

                return false;

            }

            return false;
        }

        return false;
    }

    public String getRule() {
        return rule;
    }

    public String toString() {
        return rule;
    }

    public boolean isAll() {
        return "*".equals(rule) || "**".equals(rule);
    }
}
