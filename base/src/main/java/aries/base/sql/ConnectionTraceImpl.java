/*
 * Recognises session names with the ARIES_CONNECTION prefix and resolves two placeholder names to
 * a connection's identity.
 */
package aries.base.sql;

public class ConnectionTraceImpl extends AbstractConnectionTrace implements IJDBCConnectionTrace {
    public boolean isRequestSession(String name) {
        return name != null && name.startsWith("ARIES_CONNECTION");
    }


    public String getIdentity(String data, Object connection, Object connectionKey) {
        if ("ARIES_CONNECTION_HASHCODE".equals(data)) {
            if (connectionKey == null) {
                return "0";
            } else {
                // Integer keys hash to their value, so a key of 42 yields "42"; a null key yields
                // "0".
                return Integer.toString(connectionKey.hashCode());
            }
        } else if ("ARIES_CONNECTION_CLASSNAME".equals(data)) {
            if (connection == null) {
                return "UNKNOWN";
            } else {
                return connection.getClass().getName();
            }
        } else {
            // Any other value is returned unchanged.
            return data;
        }
    }
}
