package aries.base.sql;

import java.util.Enumeration;

public class ConnectionTrace {

    public final static String RELEASE_METHOD = "release";
    public final static String RELEASE_METHOD_SIGNATURE = "(Ljava/lang/Object;)V";

    public final static String REGIST_METHOD = "regist";
    public final static String REGIST_METHOD_SIGNATURE = "(Ljava/lang/Object;ILjava/lang/Object;)Ljava/lang/Object;";

    public final static String IS_REQUESTSESSION_METHOD = "isRequestSession";
    public final static String IS_REQUESTSESSION_METHOD_SIGNATURE = "(Ljava/lang/String;)Z";

    public final static String GET_IDENTITY_METHOD = "getIdentity";
    public final static String GET_IDENTITY_METHOD_SIGNATURE = "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/String;";

    static private final IJDBCConnectionTrace instance = new ConnectionTraceImpl();

    private ConnectionTrace() {
    }

    static public Enumeration keys() {
        return instance.keys();
    }

    static public Enumeration elements() {
        return instance.elements();
    }

    static public Object get(int key) {
        return instance.get(key);
    }

    static public int size() {
        return instance.size();
    }

    static public void regist(int key) {
        instance.regist(key);
    }

    static public void regist(int key, String className) {
        instance.regist(key, className);
    }

    /**
     * Called at the end of each constructor of a JDBC connection with the key kept in its field; returns the key to keep.
     * A key given by an earlier constructor (this(...)) stays, otherwise the connection is registered under the given
     * hash (its identity hash when 0), which is its key and what release(key) and getIdentity report.
     */
    static public Object regist(Object key, int hash, Object connection) {
        if (key != null) {
            return key;
        }
        Integer newKey = hash != 0 ? hash : System.identityHashCode(connection);
        regist(newKey, connection.getClass().getName());
        return newKey;
    }

    static public boolean containsKey(int key) {
        return instance.containsKey(key);
    }

    static public void put(int key, Object o) {
        instance.put(key, o);
    }

    static public void remove(int key) {
        instance.remove(key);
    }

    static public boolean enabled() {
        return instance.enabled();
    }

    static public void setEnabled(boolean b) {
        instance.setEnabled(b);
    }

    static public void release(Object o) {
        instance.release(o);
    }

    static public boolean isRequestSession(String name) {
        return instance.isRequestSession(name);
    }

    static public String getIdentity(String data, Object connection, Object connectionKey) {
        return instance.getIdentity(data, connection, connectionKey);
    }

}
