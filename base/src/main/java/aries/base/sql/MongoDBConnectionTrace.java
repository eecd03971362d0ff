package aries.base.sql;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The MongoDB connections by key ({@link MongoDBConnectionObject}) and the connection pool MBeans of the
 * driver by name.
 */
public class MongoDBConnectionTrace {

    private static final ConcurrentHashMap<Integer, Object> connections = new ConcurrentHashMap<Integer, Object>();
    private static final ConcurrentHashMap<String, Object> mBeans = new ConcurrentHashMap<String, Object>();

    private MongoDBConnectionTrace() {
    }

    public static Object get(int key) {
        return connections.get(key);
    }

    public static void put(int key, MongoDBConnectionObject connectionObject) {
        connections.put(key, connectionObject);
    }

    public static void remove(int key) {
        connections.remove(key);
    }

    public static Enumeration keys() {
        return connections.keys();
    }

    /**
     * A closed connection: removed, or only disabled while threads still hold it (the last one removes it).
     */
    public static void release(Object key) {
        if (key == null) {
            return;
        }
        Object value = connections.get(key.hashCode());
        if (value instanceof MongoDBConnectionObject && !((MongoDBConnectionObject) value).threadKeys.isEmpty()) {
            ((MongoDBConnectionObject) value).enabled = false;
        } else {
            connections.remove(key.hashCode());
        }
    }

    public static Object getMBean(String name) {
        return mBeans.get(name);
    }

    public static void registMBean(String name, Object mBean) {
        mBeans.put(name, mBean);
    }

    /**
     * @param name the name without its ",hash=..." or ",instance=..." part: every MBean of that server goes
     */
    public static void unRegisterMBean(String name) {
        for (String key : mBeans.keySet()) {
            if (key.equals(name) || key.startsWith(name + ",")) {
                mBeans.remove(key);
            }
        }
    }
}
