package aries.base.sql;

import aries.base.LeakChecker;
import aries.runtime.tracer.impl.ProfileMongoDBConnectionImpl;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The registries the patched connection classes report to: JDBC connections (constructor, nativeSQL and
 * close hooks), MongoDB internal connections, and the ids of the generic open/close leak checker.
 */
class ConnectionRegistryTest {

    @Test
    void jdbcConnectionIsKnownByItsKeyFromConstructorToClose() {
        Object connection = new Object();
        Object key = ConnectionTrace.regist(null, 0, connection);
        assertSame(key, ConnectionTrace.regist(key, 0, connection)); // constructor calling this(...)
        ConnectionObject registered = (ConnectionObject) ConnectionTrace.get(key.hashCode());
        assertEquals(0L, registered.startTime);
        assertEquals("java.lang.Object", registered.className);
        assertEquals(Integer.toString(key.hashCode()), ConnectionTrace.getIdentity("ARIES_CONNECTION_HASHCODE", connection, key));

        registered.threadKeys.put(1); // still held by a thread
        ConnectionTrace.release(key);
        assertFalse(registered.enabled);
        registered.threadKeys.remove(1);
        ConnectionTrace.release(key);
        assertFalse(ConnectionTrace.containsKey(key.hashCode()));
    }

    @Test
    void mongoConnectionClosedWhileHeldStaysUntilReleasedAgain() {
        ProfileMongoDBConnectionImpl mongo = new ProfileMongoDBConnectionImpl();
        Object key = mongo.internalConnectionInit(this, null);
        assertSame(key, mongo.internalConnectionInit(this, key));
        MongoDBConnectionObject held = new MongoDBConnectionObject();
        held.enabled = true;
        held.threadKeys.put(1);
        MongoDBConnectionTrace.put(((MongoDBConnectionKey) key).getKey(), held);

        mongo.internalConnectionClose(this, key);
        assertSame(held, MongoDBConnectionTrace.get(key.hashCode()));
        assertFalse(held.enabled);
        held.threadKeys.remove(1);
        mongo.internalConnectionClose(this, key);
        assertNull(MongoDBConnectionTrace.get(key.hashCode()));
    }

    @Test
    void leakCheckerNamesTheIdsOpenedMoreOftenThanClosed() {
        int file = LeakChecker.intern("FILE");
        int socket = LeakChecker.intern("SOCKET");
        assertEquals(file, LeakChecker.intern("FILE"));
        int[] leaks = new int[10];
        leaks[socket] = 2;
        assertEquals("NOT CLOSED SOCKET = 2", LeakChecker.check(leaks));
        leaks[socket] = 0;
        assertNull(LeakChecker.check(leaks));
        for (int i = 0; i < 10; i++) {
            LeakChecker.intern("ID" + i);
        }
        assertEquals(-1, LeakChecker.intern("ONE TOO MANY"));
        assertEquals(-1, LeakChecker.intern(null));
    }
}
