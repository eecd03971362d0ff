package aries.lang.profile;

/**
 * A literal taken out of the SQL text, and where it was (or -1).
 */
public class InlineParameter {
    public final String value;
    public final int charIndexOrN1;

    public InlineParameter(String value, int charIndexOrN1) {
        this.value = value;
        this.charIndexOrN1 = charIndexOrN1;
    }

    @Override
    public String toString() {
        return value;
    }
}
