package aries.lang.profile;

/**
 * A parameter bound to a prepared statement: key is its index (Integer) or name (String), type a
 * BoundParameterTypeDef, and the char indexes its place in the SQL text, or -1.
 * (aries.runtime.tracer.sql.MutableBoundParameter is the form changed while the SQL is parsed.)
 */
public class BoundParameter {
    public final Object key;
    public final String value;
    public final byte type;
    public final int startCharIndexOrN1;
    public final int endCharIndexOrN1;

    public BoundParameter(Object key, String value, byte type, int startCharIndexOrN1, int endCharIndexOrN1) {
        this.key = key;
        this.value = value;
        this.type = type;
        this.startCharIndexOrN1 = startCharIndexOrN1;
        this.endCharIndexOrN1 = endCharIndexOrN1;
    }

    public String getKey() {
        return key == null ? null : key.toString();
    }

    @Override
    public String toString() {
        return key + ":" + value;
    }
}
