package aries.core;

/**
 * Id of a monitored object: upper 16 bits the host id, lower 16 bits the instance id (see {@link SystemOidFactory}).
 */
public class OID {
    private final int oid;

    public OID(int oid) {
        this.oid = oid;
    }

    public int getOid() {
        return oid;
    }
}
