package aries.base.sql;

import aries.util.IntSet;

/**
 * A traced JDBC connection: its key, the threads holding it, the data source name and DB session id.
 */
public class ConnectionObject {

    /** false once the connection is closed while threads still hold it, or when it is not kept in ConnectionTrace */
    public boolean enabled;
    public final int internalConnectionHash;
    /** when a thread first took the connection, 0 while it is only registered */
    public final long startTime;
    public String className = null;
    public String dbName = null;
    public long dbSessionId = -1;
    /** hash codes of the threads holding the connection */
    public final IntSet threadKeys = new IntSet();

    public ConnectionObject(boolean enabled, int internalConnectionHash, long startTime) {
        this.enabled = enabled;
        this.internalConnectionHash = internalConnectionHash;
        this.startTime = startTime;
    }
}
