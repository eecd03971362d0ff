package aries.base.sql;

import aries.util.IntSet;

/**
 * A traced MongoDB connection: its key, the threads holding it and the server it is connected to.
 */
public class MongoDBConnectionObject {

    public boolean enabled = false;
    public int internalConnectionHash = 0;
    public long startTime = 0;
    public String className = null;
    public String dbName = null;
    /** hash codes of the threads holding the connection */
    public final IntSet threadKeys = new IntSet();
}
