package aries.base.sql;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The JDBC connections known by their key (the hash of the key a patched connection keeps from its
 * constructor, or the hash of the connection): a {@link ConnectionObject} per connection.
 */
public abstract class AbstractConnectionTrace implements IJDBCConnectionTrace {

    private final ConcurrentHashMap<Integer, Object> data = new ConcurrentHashMap<Integer, Object>();

    private volatile boolean enabled = false;

    public Enumeration keys() {
        return data.keys();
    }

    public Enumeration elements() {
        return data.elements();
    }

    public Object get(int key) {
        return data.get(key);
    }

    public int size() {
        return data.size();
    }

    public void regist(int key) {
        regist(key, null);
    }

    /**
     * A connection seen by its constructor: counted at once, its start time is set when a thread takes it.
     */
    public void regist(int key, String className) {
        ConnectionObject connectionObject = new ConnectionObject(true, key, 0L);
        connectionObject.className = className;
        data.putIfAbsent(key, connectionObject);
    }

    public boolean containsKey(int key) {
        return data.containsKey(key);
    }

    public void put(int key, Object o) {
        data.put(key, o);
    }

    public void remove(int key) {
        data.remove(key);
    }

    public boolean enabled() {
        return enabled;
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }

    /**
     * A closed connection: removed, or only disabled while threads still hold it (the last one removes it).
     */
    public void release(Object o) {
        if (o == null) {
            return;
        }
        Object value = data.get(o.hashCode());
        if (value instanceof ConnectionObject && !((ConnectionObject) value).threadKeys.isEmpty()) {
            ((ConnectionObject) value).enabled = false;
        } else {
            data.remove(o.hashCode());
        }
    }
}
