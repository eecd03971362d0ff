package aries.util;

/**
 * Reads a number out of configured text, such as a parameter index.
 */
public class Cast {
    private final String value;

    public Cast(String value) {
        this.value = value;
    }

    /**
     * @return the text as an int (surrounding blanks ignored), 0 if it is not one
     */
    public int cint() {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
