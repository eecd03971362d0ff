package aries.base;

/**
 * Arguments of a patched method call, built by the patched code (AsmCommon.aloadArgs) and handed to the tracers.
 */
public class Parameter {

    private final Object[] values;
    private Object self;
    private String firstString;
    private String paramOrder;

    public Parameter(int size) {
        this.values = new Object[size];
    }

    public void setThis(Object self) {
        this.self = self;
    }

    public Object getThis() {
        return self;
    }

    public void setParamOrder(String paramOrder) {
        this.paramOrder = paramOrder;
    }

    /**
     * @return the argument numbers chosen by the configuration ("1,3"), or null
     */
    public String getParamOrder() {
        return paramOrder;
    }

    public void setFirstString(int index, String value) {
        values[index] = value;
        firstString = value;
    }

    public String getFirstString() {
        return firstString;
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public void set(int index, boolean value) {
        values[index] = Boolean.valueOf(value);
    }

    public void set(int index, char value) {
        values[index] = Character.valueOf(value);
    }

    public void set(int index, byte value) {
        values[index] = Byte.valueOf(value);
    }

    public void set(int index, short value) {
        values[index] = Short.valueOf(value);
    }

    public void set(int index, int value) {
        values[index] = Integer.valueOf(value);
    }

    public void set(int index, float value) {
        values[index] = Float.valueOf(value);
    }

    public void set(int index, long value) {
        values[index] = Long.valueOf(value);
    }

    public void set(int index, double value) {
        values[index] = Double.valueOf(value);
    }

    /**
     * @return the argument at index (from 0), or null past the last one
     */
    public Object get(int index) {
        return index >= 0 && index < values.length ? values[index] : null;
    }

    public Object[] getValues() {
        return values;
    }

    public int size() {
        return values.length;
    }

    public boolean isEmpty() {
        return values.length == 0;
    }

    public static Object toObject(boolean value) {
        return Boolean.valueOf(value);
    }

    public static Object toObject(char value) {
        return Character.valueOf(value);
    }

    public static Object toObject(byte value) {
        return Byte.valueOf(value);
    }

    public static Object toObject(short value) {
        return Short.valueOf(value);
    }

    public static Object toObject(int value) {
        return Integer.valueOf(value);
    }

    public static Object toObject(float value) {
        return Float.valueOf(value);
    }

    public static Object toObject(long value) {
        return Long.valueOf(value);
    }

    public static Object toObject(double value) {
        return Double.valueOf(value);
    }
}
