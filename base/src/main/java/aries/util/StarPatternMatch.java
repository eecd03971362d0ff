package aries.util;

/**
 * A configured pattern in which '*' stands for any text, empty too (e.g. {@code /api/*}, {@code *.do},
 * {@code *order*}); without '*' the text must be the pattern itself.
 */
public class StarPatternMatch {
    private final String pattern;
    private final String[] parts;

    public StarPatternMatch(String pattern) {
        this.pattern = pattern;
        this.parts = pattern.split("\\*", -1);
    }

    /**
     * @return whether the whole text matches the pattern; false for null
     */
    public boolean match(String text) {
        if (text == null) {
            return false;
        }
        if (parts.length == 1) {
            return text.equals(pattern);
        }
        String first = parts[0];
        String last = parts[parts.length - 1];
        int end = text.length() - last.length();
        if (end < first.length() || !text.startsWith(first) || !text.endsWith(last)) {
            return false;
        }
        int position = first.length();
        for (int i = 1; i < parts.length - 1; i++) {
            int found = text.indexOf(parts[i], position);
            if (found < 0 || found + parts[i].length() > end) {
                return false;
            }
            position = found + parts[i].length();
        }
        return true;
    }

    @Override
    public String toString() {
        return pattern;
    }
}
