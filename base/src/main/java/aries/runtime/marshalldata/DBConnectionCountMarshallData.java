/*
 * Immutable value pairing a JNDI or database name with its total and active connection counts;
 * toString prints the three values in that order.
 */
package aries.runtime.marshalldata;

import aries.util.VarargsToString;

public class DBConnectionCountMarshallData {
    public final String jndiOrDBName;
    public final int total;
    public final int active;

    public DBConnectionCountMarshallData(String jndiOrDBName, int total, int active) {
        this.jndiOrDBName = jndiOrDBName;
        this.total = total;
        this.active = active;
    }

    @Override
    public String toString() {
        return VarargsToString.toString(jndiOrDBName, total, active);
    }
}
