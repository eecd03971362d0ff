package aries.core;

/**
 * Writes an {@link OID} in the form {@link SystemOidFactory} reads: "host:instance", "*" for a part that stands for
 * all (-1), "*" for all objects.
 */
public class SystemOidUtil {

    private SystemOidUtil() {
    }

    public static String toString(OID oid) {
        int value = oid.getOid();
        if (value == -1) {
            return "*";
        }
        return part((short) (value >> 16)) + ":" + part((short) value);
    }

    private static String part(short id) {
        return id == -1 ? "*" : String.valueOf(id);
    }
}
