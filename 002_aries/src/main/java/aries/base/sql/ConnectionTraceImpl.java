package aries.base.sql;

public class ConnectionTraceImpl extends AbstractConnectionTrace implements IJDBCConnectionTrace {
    public boolean isRequestSession(String name) {
        return name != null && name.startsWith("ARIES_CONNECTION");
    }


    public String getIdentity(String data, Object connectionName, Object connection) {
        if ("ARIES_CONNECTION_HASHCODE".equals(data)) {
            if (connection == null) {
                return "0";
            } else {
                return Integer.toString(connection.hashCode());
            }
        } else if ("ARIES_CONNECTION_CLASSNAME".equals(data)) {
            if (connectionName == null) {
                return "UNKNOWN";
            } else {
                return connectionName.getClass().getName();
            }
        } else {
            return data;
        }
    }
}
