/*
 * For DB2 JCC statements, stamps the connection with a trace id and records the id, the SQL
 * sequence and the database instance name on the active object. invoke gets the statement's
 * connection by reflection and sets its accounting information to the extended id. It then
 * resolves the instance name through a configured query, cached by connection identity. Any
 * exception clears the recorded fields and sets a static flag, after which every later call on any
 * instance returns at once.
 */
package aries.runtime.tracer.loupeon;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.impl.ExternalDBProduct;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class LoupeonDb2Connector extends LoupeonConnector {
	/**
	 * Shared by all instances and keyed by connection identity hash. putInstanceName clears it
	 * once it holds more than 100 entries.
	 */
	private static final Map<Integer, String> INSTANCE_NAME_CACHE = Collections
	        .synchronizedMap(new LinkedHashMap<Integer, String>(100, 0.7F));

	private static boolean isError = false;

	public void invoke(Object pstat, ActiveObject ao, int hash) {
		// Set after the first failure and never reset.
		if (isError) {
			return;
		}
		try {
			// Statements from other drivers are left alone, and the recorded fields are not
			// touched.
			if (!pstat.getClass().getName().contains("com.ibm.db2.jcc")) {
				return;
			}

			String guid = makeGuid(ao, hash);
			if (ConfigCache.getBoolean("enable_loupeon_db2") && Logger.isTrace()) {
				Logger.trace("I001", "create guid for loupeon db2 = " + guid);
			}
			String key = makeKey(pstat);
			Method mtd = ExternalDBProduct.getMethod(key, pstat, "getConnection", new Class[0]);
			Object conn = mtd.invoke(pstat);

			mtd = ExternalDBProduct.getMethod(key, conn, "setDB2ClientAccountingInformation", new Class[] { String.class });
			mtd.invoke(conn, appendGuid(guid, ao));

			// The sequence is taken from the SQL count at the moment of tagging.
			ao.jdbc.guidOrNull = guid;
			ao.jdbc.runningSherpaOracleSequence = ao.jdbc.sqlCount;
			ao.jdbc.runningSherpaOracleInstanceName = getInstanceName(conn);

		} catch (Exception ignored) {
			isError = true;
			Logger.debug("B010", ignored);

			ao.jdbc.guidOrNull = null;
			ao.jdbc.runningSherpaOracleSequence = -1;
			ao.jdbc.runningSherpaOracleInstanceName = "";
		}
	}

	private String getInstanceName(Object conn) throws SQLException {
		String query = ConfigCache.getValue("get_instance_name_through_query");

		// An empty configured query turns the lookup off, and so does a connection that is not a
		// java.sql.Connection.
		if (!(conn instanceof Connection) || query.length() <= 0) {
			return "";
		}
		int hash = System.identityHashCode(conn);

		String instanceName = getInstanceName(hash);

		if (instanceName != null && instanceName.length() > 0) {
			return instanceName;
		}

		// Only a non-empty name is cached, so a query that yields no row runs again on the next
		// call.
		return putInstanceName(hash, getInstanceName(conn, query, hash));
	}

	private String getInstanceName(Object conn, String query, int hash) throws SQLException {
		String name;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = ((Connection) conn).prepareStatement(query);
			rs = pstmt.executeQuery();

			// Only the first column of the first row is read. No row gives "".
			if (!rs.next()) {
				return "";
			}
			return rs.getString(1);
		} catch (Exception err) {
			Logger.debug("B010", err);
			name = "";
		} finally {
			// A SQLException thrown while closing propagates to invoke, whose catch then disables
			// the connector.
			if (pstmt != null) {
				pstmt.close();
			}
			if (rs != null) {
				rs.close();
			}
		}
		return name;
	}

	private String getInstanceName(int hash) {
		return INSTANCE_NAME_CACHE.get(Integer.valueOf(hash));
	}

	private String putInstanceName(int hash, String name) {
		// An empty name is returned as "" and is not stored.
		if ((name == null) || (name.length() <= 0)) {
			return "";
		}

		if (INSTANCE_NAME_CACHE.size() > 100) {
			INSTANCE_NAME_CACHE.clear();
		}

		INSTANCE_NAME_CACHE.put(Integer.valueOf(hash), name);

		return name;
	}
}
