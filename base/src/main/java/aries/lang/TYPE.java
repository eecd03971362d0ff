package aries.lang;

import java.util.Arrays;

/**
 * A value exchanged with the data server. toBytes() writes [type code][payload]; TypeUtil reads it back through
 * the static toObject(TypeUtil | InputStream) of the class of that code.
 */
public abstract class TYPE implements Comparable<TYPE> {

    public abstract byte getType();

    public abstract String getTypeName();

    public abstract String getStringValue();

    public abstract float getNumberValue();

    public abstract byte[] toBytes();

    public abstract Object toDataObject();

    public abstract int compareTo(TYPE o);

    public abstract boolean isString();

    public abstract boolean isNumber();

    /** null-safe: null comes first. */
    public static int compareTo(TYPE a, TYPE b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return a.compareTo(b);
    }

    // Arrays compare element by element, then by length; null comes first.

    public static int compareTo(byte[] a, byte[] b) {
        if (a == null || b == null) return nullOrder(a, b);
        for (int i = 0; i < a.length && i < b.length; i++)
            if (a[i] != b[i]) return a[i] < b[i] ? -1 : 1;
        return a.length - b.length;
    }

    public static int compareTo(short[] a, short[] b) {
        if (a == null || b == null) return nullOrder(a, b);
        for (int i = 0; i < a.length && i < b.length; i++)
            if (a[i] != b[i]) return a[i] < b[i] ? -1 : 1;
        return a.length - b.length;
    }

    public static int compareTo(int[] a, int[] b) {
        if (a == null || b == null) return nullOrder(a, b);
        for (int i = 0; i < a.length && i < b.length; i++)
            if (a[i] != b[i]) return a[i] < b[i] ? -1 : 1;
        return a.length - b.length;
    }

    public static int compareTo(long[] a, long[] b) {
        if (a == null || b == null) return nullOrder(a, b);
        for (int i = 0; i < a.length && i < b.length; i++)
            if (a[i] != b[i]) return a[i] < b[i] ? -1 : 1;
        return a.length - b.length;
    }

    public static int compareTo(float[] a, float[] b) {
        if (a == null || b == null) return nullOrder(a, b);
        for (int i = 0; i < a.length && i < b.length; i++) {
            int c = Float.compare(a[i], b[i]);
            if (c != 0) return c;
        }
        return a.length - b.length;
    }

    public static int compareTo(double[] a, double[] b) {
        if (a == null || b == null) return nullOrder(a, b);
        for (int i = 0; i < a.length && i < b.length; i++) {
            int c = Double.compare(a[i], b[i]);
            if (c != 0) return c;
        }
        return a.length - b.length;
    }

    public static int compareTo(String[] a, String[] b) {
        if (a == null || b == null) return nullOrder(a, b);
        for (int i = 0; i < a.length && i < b.length; i++) {
            int c = a[i] == null || b[i] == null ? nullOrder(a[i], b[i]) : a[i].compareTo(b[i]);
            if (c != 0) return c;
        }
        return a.length - b.length;
    }

    private static int nullOrder(Object a, Object b) {
        return a == b ? 0 : (a == null ? -1 : 1);
    }

    public static boolean equals(byte[] a, byte[] b) { return Arrays.equals(a, b); }

    public static boolean equals(short[] a, short[] b) { return Arrays.equals(a, b); }

    public static boolean equals(int[] a, int[] b) { return Arrays.equals(a, b); }

    public static boolean equals(long[] a, long[] b) { return Arrays.equals(a, b); }

    public static boolean equals(float[] a, float[] b) { return Arrays.equals(a, b); }

    public static boolean equals(double[] a, double[] b) { return Arrays.equals(a, b); }

    public static boolean equals(String[] a, String[] b) { return Arrays.equals(a, b); }
}
