package aries.lang;

/**
 * An array of strings (TINY_STRINGS, STRINGS, LONG_STRINGS).
 */
public abstract class STRINGA extends TYPE {

    public abstract int length();

    public abstract String stringValue(int idx);

    public abstract String get(int idx);

    public abstract void set(int idx, String n);

    public abstract void set(int idx, TYPE n);

    /** The element as a scalar string TYPE. */
    public abstract TYPE indexOf(int idx);

    /** A new array of the same type. */
    public abstract STRINGA create(int len);
}
