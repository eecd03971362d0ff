/*
 * Tracks MongoDB driver connections in the MongoDBConnectionTrace registry and tags the current
 * transaction with the data source it uses. Allocate hooks read a key object from a field named
 * _ARIES_MONGODB_CONNECTION_KEY_ on the driver connection and use a hash from it as the registry
 * key. They create a MongoDBConnectionObject the first time a connection is seen and add the
 * calling thread's hash. Release hooks remove that thread and drop the entry once it is disabled
 * and has no threads left. Reflective fields and methods are resolved once, cached, and reset when
 * access fails. Separate paths serve InternalConnection-based connections, legacy connections, and
 * JMX pool registration.
 */
package aries.runtime.tracer.impl;

import aries.base.log.Logger;
import aries.base.profile.IProfileMongoDBConnection;
import aries.base.sql.MongoDBConnectionKey;
import aries.base.sql.MongoDBConnectionObject;
import aries.base.sql.MongoDBConnectionTrace;
import aries.base.util.ClassUtility;
import aries.lang.profile.PiDbMessage;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProfileMongoDBConnectionImpl implements IProfileMongoDBConnection {

	/**
	 * Returns the MongoDBConnectionKey built from connectionKey; the allocate path later expects a
	 * MongoDBConnectionKey in the connection's key field and uses its getKey value as the registry
	 * hash.
	 */
	@Override
	public Object internalConnectionInit(Object mongodbConnection, Object connectionKey) {
		return MongoDBConnectionKey.init(connectionKey);
	}

	/**
	 * Hands the key straight to MongoDBConnectionTrace.release.
	 */
	@Override
	public void internalConnectionClose(Object mongodbConnection, Object internalConnectionKey) {
		MongoDBConnectionTrace.release(internalConnectionKey);
	}

	/**
	 * Static, so all instances share these reflective method caches.
	 */
	private static final Map<Object, Method> GET_HOST_CACHE = new ConcurrentHashMap<Object, Method>();
	private static final Map<Object, Method> GET_PORT_CACHE = new ConcurrentHashMap<Object, Method>();

	/**
	 * Name of the field on driver connection objects that holds the per-connection key.
	 */
	private static final String ARIES_MONGODB_CONNECTION_KEY = "_ARIES_MONGODB_CONNECTION_KEY_";
	/**
	 * Cached field of the wrapped connection's class whose type is
	 * com.mongodb.connection.InternalConnection. It is resolved from the first connection seen,
	 * reused while non-null, and reset to null on access errors.
	 */
	private Field innerConnectionOfMongoDb = null;
	/**
	 * Cached key field on the internal connection class. It is resolved lazily and cleared when
	 * reading it fails with IllegalArgumentException or during a failed release.
	 */
	private Field mongoDBConnectionJenniferKey = null;
	/**
	 * getServerAddress method found on the inner connection class; while it is null, new entries
	 * get no dbName.
	 */
	private Method getServerAddressOfMongoDb = null;

	/**
	 * Legacy counterpart of the key field, resolved from the first dbPort class seen.
	 */
	private Field mongoDBPortJenniferKey = null;

	/**
	 * Legacy serverAddress accessor, looked up only while addrForLegacy is also null.
	 */
	private Method getServerAddress;

	/**
	 * Legacy _addr field, tried only when no serverAddress method was found.
	 */
	private Field addrForLegacy;

	/**
	 * Resolves the inner connection and reads its key hash. On first use it creates the registry
	 * entry with class name, start time and a mongodb/<address> name, then sets the transaction's
	 * runningDataSourceName from that entry. A zero hash means no key could be read, and nothing
	 * is recorded.
	 */
	@Override
	public void wrappedConnectionAllocate(Object defaultConnectionPoolPooledConnection, Object serverAddress,
			Object connection) {
		ActiveObject activeObject = ActiveObjectMeter.getInstance().getOrNull();
		if (activeObject == null) {
			return;
		}
		Field innerConnectionField = getInnerConnectionOfMongoDB(connection);
		if (innerConnectionField == null) {
			return;
		}
		// Zero doubles as the "no key" value; it stays zero unless a MongoDBConnectionKey is read.
		int internalHashCode = 0;
		Object innerConnection = null;
		try {
			innerConnection = innerConnectionField.get(connection);
			internalHashCode = getMongoDBInternalConnectionHashcode(innerConnection);
		} catch (IllegalArgumentException e) {
			Logger.trace("D009", e);
			// Clearing the cached field makes the next call search the class's declared fields
			// again.
			innerConnectionOfMongoDb = null;
		} catch (IllegalAccessException e) {
			Logger.trace("D009", e);
			innerConnectionOfMongoDb = null;
		}

		if (internalHashCode == 0) {
			return;
		}

		// An existing entry keeps its original dbName and startTime; only the thread key is added
		// below.
		MongoDBConnectionObject co = (MongoDBConnectionObject) MongoDBConnectionTrace.get(internalHashCode);
		if (co == null) {
			co = new MongoDBConnectionObject();
			co.enabled = true;
			co.internalConnectionHash = internalHashCode;
			co.startTime = System.currentTimeMillis();
			co.className = innerConnection.getClass().getName();
			try {
				if (getServerAddressOfMongoDb != null) {
					// If getServerAddress returns an object that prints as db1:27017, dbName
					// becomes mongodb/db1:27017.
					co.dbName = "mongodb" + "/" + getServerAddressOfMongoDb.invoke(innerConnection).toString();
				}
			} catch (Exception e) {
				Logger.trace("D009", "wrappedConnectionAllocate cannot get server address");
				Logger.trace("D009", e);
			}
			MongoDBConnectionTrace.put(internalHashCode, co);
		}

		// Set on every allocate from the cached entry, so it is null when the address could not be
		// read when the entry was made.
		activeObject.jdbc.runningDataSourceName = co.dbName;

		// cap the number of stored thread keys per connection
		if (co.threadKeys.size() < 100) {
			co.threadKeys.put(Thread.currentThread().hashCode());
		}

	}

	/**
	 * Returns the getKey value of the key object, or 0 when the field is missing, holds something
	 * other than a MongoDBConnectionKey, or reflection fails. The field is resolved from the first
	 * class seen and reused until it is cleared.
	 */
	private int getMongoDBInternalConnectionHashcode(Object mongoConnection) {
		int internalHashCode = 0;
		try {
			if (mongoDBConnectionJenniferKey == null) {
				mongoDBConnectionJenniferKey = ClassUtility.getDeclaredFieldOrNull(
						mongoConnection.getClass(),
						ARIES_MONGODB_CONNECTION_KEY);

			}
			if (mongoDBConnectionJenniferKey != null) {
				Object key = mongoDBConnectionJenniferKey.get(mongoConnection);
				if (key instanceof MongoDBConnectionKey) {
					internalHashCode = ((MongoDBConnectionKey) key).getKey();
				}
			}
		} catch (IllegalArgumentException e) {
			// Field.get throws IllegalArgumentException when the object is not an instance of the
			// field's declaring class, so the cached field is dropped and resolved again from the
			// next connection's class.
			mongoDBConnectionJenniferKey = null;
			Logger.trace("D009", "getMongoDBInternalConnectionHashcode cannot get hashcode of internal connection");
			Logger.trace("D009", e);
		} catch (Exception e) {
			Logger.trace("D009", "getMongoDBInternalConnectionHashcode cannot get hashcode of internal connection");
			Logger.trace("D009", e);
		}
		return internalHashCode;
	}

	/**
	 * Searches only the fields declared directly on conn's class, takes the first whose type is
	 * com.mongodb.connection.InternalConnection, and makes it accessible. It then looks up
	 * getServerAddress on that field's current value. A cached null is searched again on the next
	 * call, because only a non-null field returns early.
	 */
	private Field getInnerConnectionOfMongoDB(Object conn) {
		if (innerConnectionOfMongoDb != null) {
			return innerConnectionOfMongoDb;
		}
		Field[] fields = conn.getClass().getDeclaredFields();
		Field innerConnectionField = null;
		for (Field f : fields) {
			if (f.getType().getName().equals("com.mongodb.connection.InternalConnection")) {
				innerConnectionField = f;
				ClassUtility.setAccessible(innerConnectionField, true);
				break;
			}
		}
		try {
			if (innerConnectionField != null) {
				Object innerConnection = innerConnectionField.get(conn);
				getServerAddressOfMongoDb = ClassUtility.getDeclaredMethodOrNull(innerConnection.getClass(), "getServerAddress");
			}
		} catch (IllegalArgumentException e) {
			innerConnectionOfMongoDb = null;
			Logger.trace("D009", "getInnerConnectionOfMongoDB cannot get inner connection");
			Logger.trace("D009", e);
		} catch (IllegalAccessException e) {
			innerConnectionOfMongoDb = null;
			Logger.trace("D009", "getInnerConnectionOfMongoDB cannot get inner connection");
			Logger.trace("D009", e);
		} catch (Exception e) {
			Logger.trace("D009", e);
		}
		// Whatever the try block did, the found field, or null, becomes the cached value here.
		innerConnectionOfMongoDb = innerConnectionField;
		return innerConnectionOfMongoDb;
	}

	/**
	 * Adds a PiDbMessage with xtype 1; for example, address db1:27017 and name orders give
	 * "datasource: mongodb/db1:27017, database: orders".
	 */
	@Override
	public void openDatabase(Object address, String name) {
		ActiveObject activeObject = ActiveObjectMeter.getInstance().getOrNull();
		if (activeObject == null || address == null) {
			return;
		}
		PiDbMessage profileDbMessage = new PiDbMessage();
		profileDbMessage.message = "datasource: mongodb" + "/" + address + ", database: " + name;
		profileDbMessage.xtype = 1;
		activeObject.addProfile(profileDbMessage);
	}

	/**
	 * Builds runningDataSourceName as mongodb/host:port through cached reflective getHost and
	 * getPort, so host db1 and port 27017 give mongodb/db1:27017. Access errors clear both caches
	 * so the methods are looked up again; a failure inside the target methods is only logged.
	 */
	private void captureRunningDataSourceNameUsingIpPort(ActiveObject currentTxProfile, Object serverAddress) {
		if (serverAddress == null) {
			return;
		}

		// The identifier includes the class loader, so classes with the same name from different
		// loaders do not share cached methods.
		String serverAddressIdentifier = serverAddress.getClass().getName() + "(" + serverAddress.getClass().getClassLoader() + ")";

		Method getHost = GET_HOST_CACHE.get(serverAddressIdentifier);
		if (getHost == null) {
			getHost = ClassUtility.getDeclaredMethodOrNull(serverAddress.getClass(), "getHost");
			synchronized (GET_HOST_CACHE) {
				GET_HOST_CACHE.put(serverAddressIdentifier, getHost);
			}
		}

		Method getPort = GET_PORT_CACHE.get(serverAddressIdentifier);
		if (getPort == null) {
			getPort = ClassUtility.getDeclaredMethodOrNull(serverAddress.getClass(), "getPort");
			synchronized (GET_PORT_CACHE) {
				GET_PORT_CACHE.put(serverAddressIdentifier, getPort);
			}
		}

		if (getHost != null && getPort != null) {
			try {
				currentTxProfile.jdbc.runningDataSourceName = "mongodb" + "/"
						+ getHost.invoke(serverAddress) + ":" + getPort.invoke(serverAddress);
			} catch (IllegalArgumentException e) {
				Logger.trace(
						"D009",
						"captureRunningDataSourceNameUsingIpPort maybe reloaded some applications so clear method cache"
				);
				Logger.trace("D009", e);
				GET_HOST_CACHE.clear();
				GET_PORT_CACHE.clear();
			} catch (IllegalAccessException e) {
				Logger.trace(
						"D009",
						"captureRunningDataSourceNameUsingIpPort maybe reloaded some applications so clear method cache"
				);
				Logger.trace("D009", e);
				GET_HOST_CACHE.clear();
				GET_PORT_CACHE.clear();
			} catch (InvocationTargetException e) {
				Logger.trace("D009", e);
			}
		}
	}

	/**
	 * First sets runningDataSourceName from a serverAddress() method, or failing that the _addr
	 * field. It then registers the connection under the key field's hashCode and adds the calling
	 * thread. A new entry takes its dbName from the transaction rather than from reflection.
	 */
	@Override
	public void wrappedLegacyConnectionAllocate(Object internalConnection, Object nullableServerAddress) {
		ActiveObject currentTxProfile = ActiveObjectMeter.getInstance().getOrNull();
		if (currentTxProfile == null || internalConnection == null) {
			return;
		}

		// Looked up only while neither accessor is known; once _addr has been chosen,
		// serverAddress is not tried again.
		if (getServerAddress == null && addrForLegacy == null) {
			getServerAddress = ClassUtility.getDeclaredMethodOrNull(internalConnection.getClass(), "serverAddress");
		}

		if (getServerAddress != null) {
			try {
				Object serverAddress = getServerAddress.invoke(internalConnection);
				captureRunningDataSourceNameUsingIpPort(currentTxProfile, serverAddress);
			} catch (Exception e) {
				Logger.trace("D009", "wrappedLegacyConnectionAllocate failed invoke getServerAddress method");
				Logger.trace("D009", e);
			}
		} else if (addrForLegacy == null) {
			addrForLegacy = ClassUtility.getDeclaredFieldOrNull(internalConnection.getClass(), "_addr");
		}

		if (addrForLegacy != null) {
			try {
				Object inetAddr = addrForLegacy.get(internalConnection);
				// Concatenated with no separator, unlike the other paths, which insert a slash
				// after mongodb.
				currentTxProfile.jdbc.runningDataSourceName = "mongodb" + inetAddr.toString();
			} catch (IllegalAccessException e) {
				Logger.trace(
						"D009",
						"wrappedLegacyConnectionAllocate maybe reloaded some applications so clear method cache"
				);
				Logger.trace("D009", e);
				// Clearing both accessors makes the next call repeat the serverAddress lookup
				// first.
				getServerAddress = null;
				addrForLegacy = null;
			} catch (IllegalArgumentException e) {
				Logger.trace(
						"D009",
						"wrappedLegacyConnectionAllocate maybe reloaded some applications so clear method cache"
				);
				Logger.trace("D009", e);
				getServerAddress = null;
				addrForLegacy = null;
			}
		}

		// The registry key here is the key object's hashCode, not a getKey value as in the
		// InternalConnection path.
		int dbPortHashCode = getMongoDBPortHashcode(internalConnection);
		if (dbPortHashCode == 0) {
			return;
		}

		MongoDBConnectionObject co = (MongoDBConnectionObject) MongoDBConnectionTrace.get(dbPortHashCode);
		if (co == null) {
			co = new MongoDBConnectionObject();
			co.enabled = true;
			co.internalConnectionHash = dbPortHashCode;
			co.startTime = System.currentTimeMillis();
			co.className = internalConnection.getClass().getName();
			co.dbName = currentTxProfile.jdbc.runningDataSourceName;
			MongoDBConnectionTrace.put(dbPortHashCode, co);
		}

		// cap the number of stored thread keys per connection
		if (co.threadKeys.size() < 100) {
			co.threadKeys.put(Thread.currentThread().hashCode());
		}

	}

	/**
	 * Removes the calling thread from the legacy entry; deallocate returns at once when no entry
	 * exists.
	 */
	@Override
	public void wrappedLegacyConnectionRelease(Object wrappedConnection, Object internalConnection) {
		int internalHashCode = 0;
		try {
			internalHashCode = getMongoDBPortHashcode(internalConnection);
		} catch (Exception e) {
			Logger.trace("D009", "wrappedLegacyConnectionRelease failed get hashcode of internal connection");
			Logger.trace("D009", e);
		}
		if (internalHashCode != 0) {
			MongoDBConnectionObject co = (MongoDBConnectionObject) MongoDBConnectionTrace.get(internalHashCode);
			deallocate(co, Thread.currentThread().hashCode());
		}
	}

	/**
	 * Registers an MBean only when its key is unused. A leading slash is added if missing, so
	 * mBeanName db1:27017 with identity hash 12345 gives mongodb/db1:27017,hash=12345.
	 */
	@Override
	public void jmxRegister(Object mBean, Object mBeanName) {
		String addressStr = mBeanName.toString();
		if (addressStr.startsWith("/") == false) {
			addressStr = "/" + addressStr;
		}
		String key = "mongodb" + addressStr + ",hash=" + System.identityHashCode(mBean);

		if (MongoDBConnectionTrace.getMBean(key) == null) {
			//새로 만들어 졌날 경우 등록한다.
			MongoDBConnectionTrace.registMBean(key, mBean);
			if (Logger.isTrace()) {
				Logger.trace("D009", "Register MongoDBConnection " + mBean + ": " + key);
			}
		}

	}

	@Override
	public void jmxUnRegister(String mBeanName) {
		MongoDBConnectionTrace.unRegisterMBean("mongodb/" + mBeanName);
	}

	/**
	 * The key gets ,instance=<serial> when serial is 0 or more, otherwise ,hash=<identity hash of
	 * the pool>. For example, address db1:27017 with serial 0 gives mongodb/db1:27017,instance=0.
	 */
	@Override
	public void jmxLegacyRegister(Object dbPortPool, Object address, int serial) {
		String addressStr = address.toString();
		if (addressStr.startsWith("/") == false) {
			addressStr = "/" + addressStr;
		}
		String key = "mongodb" + addressStr;
		if (serial > -1) {
			key += ",instance=" + serial;
		} else {
			key += ",hash=" + System.identityHashCode(dbPortPool);
		}

		if (MongoDBConnectionTrace.getMBean(key) == null) {
			if (Logger.isTrace()) {
				Logger.trace("D009", "Register MongoDBConnection legacy style: " + key + ", " + dbPortPool);
			}
			MongoDBConnectionTrace.registMBean(key, dbPortPool);
		}
	}

	/**
	 * Only logs; no registry entry is removed.
	 */
	@Override
	public void jmxLegacyUnRegister(Object dbPortPool) {
		Logger.trace("D009", "close.. " + dbPortPool);
	}

	/**
	 * Resolves the same key hash as the allocate path and removes the calling thread. On
	 * reflection errors both cached fields are cleared so they are found again on the next call.
	 */
	@Override
	public void wrappedConnectionRelease(Object self, Object innerConnection) {
		Field innerConn = getInnerConnectionOfMongoDB(innerConnection);
		if (innerConn == null) {
			return;
		}
		int internalHashCode = 0;
		try {
			internalHashCode = getMongoDBInternalConnectionHashcode(innerConn.get(innerConnection));
		} catch (IllegalAccessException e) {
			innerConnectionOfMongoDb = null;
			mongoDBConnectionJenniferKey = null;
			Logger.trace("D009", "wrappedConnectionRelease cannot get hashcode of internal connection");
			Logger.trace(e);
		} catch (IllegalArgumentException e) {
			innerConnectionOfMongoDb = null;
			mongoDBConnectionJenniferKey = null;
			Logger.trace("D009", "wrappedConnectionRelease cannot get hashcode of internal connection");
			Logger.trace(e);
		}

		if (internalHashCode != 0) {
			MongoDBConnectionObject co = (MongoDBConnectionObject) MongoDBConnectionTrace.get(internalHashCode);
			if (co != null) {
				deallocate(co, Thread.currentThread().hashCode());
			}
		}

	}

	/**
	 * Removes the registry entry only when enabled is false and no thread keys remain. enabled is
	 * set true when entries are created in this class and is not cleared anywhere in it.
	 */
	private void deallocate(MongoDBConnectionObject co, int threadKey) {
		if (co == null) {
			return;
		}
		co.threadKeys.remove(threadKey);
		if (!co.enabled && co.threadKeys.isEmpty()) {
			MongoDBConnectionTrace.remove(co.internalConnectionHash);
		}
	}

	/**
	 * Returns the hashCode of the key field's value, or 0 when the field or its value is missing
	 * or reflection fails. The field is resolved from the first dbPort class seen.
	 */
	private int getMongoDBPortHashcode(Object dbPort) {
		int internalHashCode = 0;
		try {
			if (mongoDBPortJenniferKey == null) {
				mongoDBPortJenniferKey = ClassUtility.getDeclaredFieldOrNull(
						dbPort.getClass(),
						ARIES_MONGODB_CONNECTION_KEY
				);
			}
			if (mongoDBPortJenniferKey != null) {
				Object jenniferConnKey = mongoDBPortJenniferKey.get(dbPort);
				if (jenniferConnKey != null) {
					internalHashCode = jenniferConnKey.hashCode();
				}
			}
		} catch (Exception e) {
			Logger.trace("D009", "wrappedConnectionRelease cannot get hashcode of internal connection(legacy)");
			Logger.trace("D009", e);
		}
		return internalHashCode;
	}

	/**
	 * Returns the pooled connection unchanged.
	 */
	@Override
	public Object connectionAllocateFromPool(Object pooledConnection, Object pool) {
		return pooledConnection;
	}
}
