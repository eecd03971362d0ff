package aries.lang;

/**
 * An array of numbers (BYTES, SHORTS, INTS, LONGS, FLOATS, DOUBLES, INT3S, LONG5S); the elements are read and
 * written as any primitive number, or as the scalar TYPE of getBaseType().
 */
public abstract class NUMBERA extends TYPE {

    public abstract int length();

    /** The type code of the element (the scalar TYPE that indexOf returns). */
    public abstract byte getBaseType();

    public abstract String stringValue(int idx);

    public abstract byte byteValue(int idx);

    public abstract short shortValue(int idx);

    public abstract int intValue(int idx);

    public abstract float floatValue(int idx);

    public abstract long longValue(int idx);

    public abstract double doubleValue(int idx);

    public abstract void set(int idx, byte n);

    public abstract void set(int idx, short n);

    public abstract void set(int idx, int n);

    public abstract void set(int idx, float n);

    public abstract void set(int idx, long n);

    public abstract void set(int idx, double n);

    /** Ignored unless n is of the base type. */
    public abstract void set(int idx, TYPE n);

    public abstract TYPE indexOf(int idx);

    /** A new array of the same type. */
    public abstract NUMBERA create(int len);
}
