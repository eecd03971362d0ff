package aries.lang;

/**
 * A single number (BYTE, SHORT, INT, LONG, FLOAT, DOUBLE, INT3, LONG5): [type code][big-endian value].
 * Numbers compare by value whatever their type.
 */
public abstract class NUMBER extends TYPE {

    public abstract long longValue();

    public int intValue() {
        return (int) longValue();
    }

    public abstract double doubleValue();

    public float getNumberValue() {
        return (float) doubleValue();
    }

    public boolean isString() {
        return false;
    }

    public boolean isNumber() {
        return true;
    }

    public int compareTo(TYPE o) {
        if (o == null)
            return 1;
        if (!(o instanceof NUMBER))
            return (getType() & 0xFF) - (o.getType() & 0xFF);
        NUMBER n = (NUMBER) o;
        if (isIntegral() && n.isIntegral())
            return Long.compare(longValue(), n.longValue());
        return Double.compare(doubleValue(), n.doubleValue());
    }

    private boolean isIntegral() {
        return getType() != 5 && getType() != 6;
    }

    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && compareTo((TYPE) o) == 0;
    }

    public int hashCode() {
        return Double.hashCode(doubleValue());
    }

    public String toString() {
        return getStringValue();
    }
}
