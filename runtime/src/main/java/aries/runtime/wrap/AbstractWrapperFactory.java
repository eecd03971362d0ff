/*
 * Wraps JDBC connections so their opening and use can be profiled against the current active
 * object. open creates a Stat with the open time and enters connect hooking. getConnection or wrap
 * then passes that Stat to the private getConnection, which always exits hooking in its finally.
 * That method returns either the plain connection, a ConnectionWrapper, or a vendor wrapper built
 * by the subclass's createWrapperOrNull. Every path falls back to the unwrapped connection on
 * failure. A diagnostic mode prints a driver's JDBC class hierarchy once per class name, and
 * getClassByteCode supplies template bytecode to subclasses.
 */
package aries.runtime.wrap;

import aries.base.IWrapperFactory;
import aries.base.WrapperFactory;
import aries.base.config.Config;
import aries.base.config.ConfigCache;
import aries.base.jdk.ProfileSQLGateway;
import aries.base.log.Logger;
import aries.base.sql.IConnectionJWP;
import aries.lang.profile.PiDbMessage;
import aries.runtime.StrictAssociateConfigValue;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.JdbcConnectionTrace;
import aries.runtime.tracer.jdbc.ConnectionWrapper;
import aries.util.IntSet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractWrapperFactory implements IWrapperFactory {

	static final ActiveObjectMeter ACTIVE_OBJECT_METER = ActiveObjectMeter.getInstance();

	private static final String WRAPPER_TEST_SQL_FOR_ORACLE = "SELECT * FROM tab";
	/**
	 * Maps a driver class name to its generated wrapper class; it is filled by the subclass, which
	 * shares it at package level.
	 */
	final Map<String, Class<?>> wrapperClass = new HashMap<>(1007);
	/**
	 * Holds String.hashCode values of class names already diagnosed, plus the hash of the config
	 * key, so each notice is printed only once; names with equal hashes count as one.
	 */
	private static final IntSet debugVendorWrap = new IntSet(31, 1.0f);

	private final JdbcConnectionTrace connectionTrace = new JdbcConnectionTrace();

	/**
	 * name is never null. stime is set only when an active object exists: the milliseconds from
	 * its startTime to the open time, truncated to int.
	 */
	public static class Stat {
		public String name;
		public String url;
		public int stime;
		public long time;

		public Stat(final String name, final String url, final long time) {
			this.name = (name == null) ? "" : name;
			this.url = url;
			this.time = time;
		}
	}

	abstract IConnectionJWP createWrapperOrNull(Connection inner, Stat stat, boolean alias, PiDbMessage dbMessage);

	protected AbstractWrapperFactory() {
	}

	@Override
	public Object open(String name, String url) {
		// time is epoch milliseconds taken at open; stime stays 0 unless an active object is found
		// below.
		final Stat stat = new Stat(name, url, System.currentTimeMillis());

		if (!ProfileSQLGateway.isConnectHooking()) {
			ProfileSQLGateway.enterConnectHooking();
		}

		final ActiveObject current = ACTIVE_OBJECT_METER.getOrNull();
		if (current == null || current.checkAllProfileMaxSize()) {
			// With no active object, or a full profile, the Stat is still returned, so the later
			// wrap step always receives one.
			return stat;
		}
		// Example: startTime 1000 and time 1250 give stime 250.
		stat.stime = (int) (stat.time - current.startTime);
		// The open message is created and pushed at most once per active object; later opens reuse
		// it in createOpenDbMessage.
		if (current.dbMessage == null && ConfigCache.getBoolean("collect_db_open_close_message")) {
			current.dbMessage = new PiDbMessage((byte) 1, stat.stime, -1);
			current.pushProfile(current.dbMessage);
		}
		return stat;
	}

	@Override
	public Connection getParentConnection(Object child, Connection defaultParent) {
		try {
			if (!instanceOfStatement(child, defaultParent)) {
				return defaultParent;
			}
			return ((Statement) child).getConnection();
		} catch (Throwable t) {
			Logger.info("B011", t);
			return defaultParent;
		}
	}

	private boolean instanceOfStatement(Object child, Connection defaultParent) {
		// Parses as (!flag || defaultParent == null) ? instanceof : false, so when parent tracing
		// is on and a default is given, the default always wins.
		return !Config.enable_jdbc_trace_parent || defaultParent == null ? child instanceof Statement : false;
	}

	@Override
	public Statement getParentStatement(Object child, Statement defaultParent) {
		try {
			if (!instanceOfResultSet(child, defaultParent)) {
				return defaultParent;
			}
			return ((ResultSet) child).getStatement();
		} catch (Throwable t) {
			Logger.info("B012", t);
			return defaultParent;
		}
	}

	private boolean instanceOfResultSet(Object child, Statement defaultParent) {
		return !Config.enable_jdbc_trace_parent || defaultParent == null ? child instanceof ResultSet : false;
	}

	@Override
	public Connection getConnection(Connection inner, boolean alias, String name) {

		if (!StrictAssociateConfigValue.isTraceForConnection()) {
			return inner;
		}

		try {
			// Goes through the static WrapperFactory entry point; the URL is null unless URL
			// tracing is enabled.
			final Stat stat = (Stat) WrapperFactory.open(name, getConnectionUrl(inner));

			return getConnection(inner, alias, stat);
		} catch (Throwable t) {
			Logger.info("B017", t);
			return inner;
		}
	}

	private Connection getConnection(Connection inner, boolean alias, Stat stat) {
		try {
			final ActiveObject current = ACTIVE_OBJECT_METER.getOrNull();

			// When the connection trace check passes, the connection is returned unwrapped;
			// hooking is still exited in finally.
			if (connectionTrace.checkConnection(current, inner, stat != null ? stat.name : "")) {
				return inner;
			}

			return getWrapperConnection(current, inner, alias, stat);
		} catch (Throwable t) {
			Logger.info("B017", t);
			return inner;
		} finally {
			// Pairs with enterConnectHooking in open, whichever branch returned.
			ProfileSQLGateway.exitConnectHooking();
		}
	}

	private Connection getWrapperConnection(ActiveObject current, Connection inner, boolean alias, Stat stat) {

		PiDbMessage dbMessage = createOpenDbMessage(current, stat, inner);

		// Chooses among three results: the generic ConnectionWrapper when vendor wrapping is off,
		// the raw connection in vendor-wrap debug mode, and otherwise the subclass wrapper, or
		// inner if the subclass returns null.
		if (!StrictAssociateConfigValue.isJdbcVendorWrapper()) {
			return getWrapperConnection(inner, alias, dbMessage);
		}

		if (ConfigCache.getBoolean("debug_vendor_wrapper")) {
			final String className = inner.getClass().getName();
			printVendorWrap(className, inner);
			return inner;
		}
		final IConnectionJWP wrapperOrNull = createWrapperOrNull(inner, stat, alias, dbMessage);
		if (wrapperOrNull == null) {
			return inner;
		}
		return wrapperOrNull;
	}

	private ConnectionWrapper getWrapperConnection(Connection inner, boolean alias, PiDbMessage dbMessage) {
		return new ConnectionWrapper(inner, alias, getDbName(inner, dbMessage), dbMessage);
	}

	private String getDbName(Connection inner, PiDbMessage dbMessage) {
		if (inner != null) {
			return inner.getClass().getName();
		}
		return dbMessage.message != null ? dbMessage.message : "";
	}

	private PiDbMessage createOpenDbMessage(ActiveObject current, Stat stat, Connection inner) {
		// Reuses the message that open pushed for this active object, otherwise creates a fresh
		// one; with a null Stat the message text and stime are left as they were.
		PiDbMessage dbMessage = current != null && current.dbMessage != null ? current.dbMessage : new PiDbMessage();
		dbMessage.xtype = 1;
		if (stat != null) {
			// Example: name "jdbc/ds" and url "jdbc:x" give "jdbc/ds, jdbc:x = " followed by the
			// connection's hash code.
			dbMessage.message = makeOpenMessage(stat, inner) + " = " + inner.hashCode();
			dbMessage.stime = stat.stime;
		}
		return dbMessage;
	}

	private String makeOpenMessage(Stat stat, Connection inner) {
		try {
			return tryToMakeOpenMessage(stat, inner);
		} catch (Exception e) {
			Logger.debug("I001", e);
			// Any Exception from the connection's toString falls back to the plain name and url
			// text.
			return openMessage(stat);
		}
	}

	private String tryToMakeOpenMessage(Stat stat, Connection inner) {

		// A non-empty name is preferred; only unnamed connections are described by their toString.
		if ((stat.name != null && !stat.name.isEmpty()) || inner == null) {
			return openMessage(stat);
		}

		String toString = inner.toString();
		if (toString == null) {
			return openMessage(stat);
		}

		int position = toString.lastIndexOf("@");
		// No '@', or '@' at index 0, keeps the whole string. Hikari proxies are cut to start at
		// "url=". Oracle thin URLs are kept whole because their '@' belongs to the URL. Otherwise
		// the text after the last '@' is dropped, e.g. "com.x.Conn@1a2b" becomes "com.x.Conn".
		if (position <= 0) {
			return toString;
		} else if (toString.startsWith("HikariProxyConnection") && toString.contains("url=")) {
			return "HikariProxyConnection " + toString.substring(toString.indexOf("url="));
		} else if (toString.startsWith("jdbc:oracle:thin:@")) {
			return toString;
		}
		return toString.substring(0, position);
	}

	private String openMessage(Stat stat) {
		// Gives "name, url", or only the name when url is null.
		return stat == null ? "" : (stat.name + (stat.url != null ? ", " + stat.url : ""));
	}

	@Override
	public Connection unwrap(Connection inner) {
		if (!(inner instanceof IConnectionJWP)) {
			return inner;
		}
		// Failure at either step returns the wrapper itself rather than null.
		try {
			IConnectionJWP icjwp = (IConnectionJWP) inner;
			icjwp.unwrapJWP();
			return icjwp.getOriginalConnection();
		} catch (Throwable t) {
			Logger.debug("B017", t);
			return inner;
		}
	}

	@Override
	public Connection wrap(Connection inner, boolean alias, Object o, Throwable t) {

		if (!StrictAssociateConfigValue.isTraceForConnection()) {
			return inner;
		}

		// o is the Stat returned by open; a null o yields an empty name for the trace check and no
		// open message text.
		Stat stat = (Stat) o;
		return getConnection(inner, alias, stat);
	}

	/**
	 * Walks up the ancestors, stopping before java.lang.Object, and records each one keyed by its
	 * Class hashCode, so classes shared by several JDBC objects appear once. HashMap order makes
	 * the printed order unspecified.
	 */
	private void checkSuperClass(final Class<?> clazz, HashMap<Integer, String> hashTable) {

		try {
			final Class<?> parentClass = clazz.getSuperclass();
			final String parentName = parentClass.getName();

			if (!"java.lang.Object".equals(parentName)) {
				checkSuperClass(parentClass, hashTable);
				hashTable.put(parentClass.hashCode(), "" + parentClass.getName());
			}
		} catch (Exception e) {
			// An exception during the walk is recorded as a text entry instead of ending the
			// diagnosis.
			hashTable.put(e.hashCode(), "" + "Please ask to Vendor Engineer : " + e);
		}
	}

	private void printVendorWrap(String className, Connection inner) {
		if (debugVendorWrap.contains(className.hashCode())) {
			return;
		}

		debugVendorWrap.put(className.hashCode());

		// The test SQL comes from config; Oracle drivers get a built-in default, and other drivers
		// without configured SQL log one notice and stop.
		String wrapperTestSql = ConfigCache.getValue("vendor_wrapper_test_sql");
		if (wrapperTestSql == null || wrapperTestSql.isEmpty()) {
			if (className.contains("oracle")) {
				wrapperTestSql = WRAPPER_TEST_SQL_FOR_ORACLE;
			} else {
				if (!debugVendorWrap.contains("vendor_wrapper_test_sql".hashCode())) {
					debugVendorWrap.put("vendor_wrapper_test_sql".hashCode());
					Logger.info("I001", "VENDOR WRAP vendor_wrapper_test_sql is null", true);
				}
				return;
			}
		}

		try {
			Logger.info("I001", "Vendor Wrap", true);
			Logger.info(findJdbcClasses(wrapperTestSql, inner), true);
		} catch (Throwable t) {
			Logger.info("I001", "Vendor Wrap: ");
			Logger.info("I001", t);
		}
	}

	private String findJdbcClasses(String sql, Connection inner) {

		StringBuilder stringBuilder = new StringBuilder();
		// Creates all three statement kinds and runs the test SQL on the live connection; nested
		// try-with-resources closes them in reverse order.
		try (Statement stmt = inner.createStatement();) {
			try (PreparedStatement pstmt = inner.prepareStatement(sql);) {
				try (CallableStatement cstmt = inner.prepareCall(sql);) {
					try (ResultSet rs = stmt.executeQuery(sql);) {
						stringBuilder.append("================ super of wrapper classes ==============\n");
						stringBuilder.append(inner.getClass().getName()).append("\n");
						stringBuilder.append(stmt.getClass().getName()).append("\n");
						stringBuilder.append(pstmt.getClass().getName()).append("\n");
						stringBuilder.append(cstmt.getClass().getName()).append("\n");
						stringBuilder.append(rs.getClass().getName()).append("\n");

						stringBuilder.append("================ check super classes ==============\n");
						HashMap<Integer, String> hashTable = new HashMap<>();
						checkSuperClass(inner.getClass(), hashTable);
						checkSuperClass(stmt.getClass(), hashTable);
						checkSuperClass(pstmt.getClass(), hashTable);
						checkSuperClass(cstmt.getClass(), hashTable);
						checkSuperClass(rs.getClass(), hashTable);
						hashTable.forEach((key, value) -> stringBuilder.append(value).append("\n"));
						stringBuilder.append("===================================================\n");
					}
				}
			}
		} catch (Exception e) {
			Logger.info("I001", "Vendor Wrap: ");
			Logger.info("I001", e);
		}

		return stringBuilder.toString();
	}

	private static String getConnectionUrl(Connection inner) {
		// Returns null when URL tracing is off, the connection is null, metadata is null, or the
		// lookup throws.
		if (StrictAssociateConfigValue.isTraceForConnectionUrl() && inner != null) {
			try {
				DatabaseMetaData metaData = inner.getMetaData();
				if (metaData == null) {
					return null;
				}
				return metaData.getURL();
			} catch (Exception e) {
				Logger.debug("B010", e);
			}
		}
		return null;
	}

	static byte[] getClassByteCode(final Class<?> klass, final String targetClass) throws IOException {
		// Example: "a.b.C" becomes "/a/b/C.class", resolved as an absolute resource via klass.
		final String fullPathFileName = '/' + targetClass.replace('.', '/') + ".class";
		InputStream in = klass.getResourceAsStream(fullPathFileName);
		if (in == null) {
			throw new IOException("Can't load: " + fullPathFileName);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buff = new byte[1024];
		// Reads in 1024-byte chunks until read returns -1.
		int n = in.read(buff);
		while (n >= 0) {
			out.write(buff, 0, n);
			n = in.read(buff);
		}
		return out.toByteArray();
	}
}
