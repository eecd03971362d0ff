/*
 * Tags SQL Server sessions with a Sherpa GUID. For statements from the
 * com.microsoft.sqlserver.jdbc driver, it fetches the connection and catalog by reflection and
 * stores the GUID prefix, sequence and catalog in ao.jdbc. It then writes the full GUID to the
 * session with SET CONTEXT_INFO. Any failure resets those fields, so no stale GUID remains.
 */
package aries.runtime.tracer.sherpa;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ProfileUtil;
import aries.runtime.tracer.impl.ExternalDBProduct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SherpaMssqlConnector extends AbstractSherpaConnector {

	public void invoke(final Object stmt, final ActiveObject ao, final long elapsedTime) {
		try {
			if (stmt == null) {
				return;
			}
			
			if (!useMssql(stmt.getClass().getName())) {
				return;
			}
			
			// The reflective lookup is keyed by class name plus class loader, so same-named driver
			// classes from different loaders stay apart.
			final Object con = ExternalDBProduct.invoke(createKey(stmt), stmt, "getConnection");
			if (con instanceof Connection) {
				final Object catalog = connectionInfoOrNull(con);
				// Must be set before setContextInfo, whose appendGuid starts from this prefix; the
				// stored value stays the prefix while the session gets the full GUID.
				ao.jdbc.guidOrNull = createGuid(ao);
				ao.jdbc.runningSherpaOracleSequence = ao.jdbc.sqlCount;
				// The catalog fills the instance-name role, and null becomes empty.
				ao.jdbc.runningSherpaOracleInstanceName = (catalog != null) ? catalog.toString() : "";
				setContextInfo(con, ao, elapsedTime);
			}
		} catch (Exception e) {
			Logger.debug("B010", e);
			ao.jdbc.guidOrNull = null;
			ao.jdbc.runningSherpaOracleSequence = -1;
			ao.jdbc.runningSherpaOracleInstanceName = "";
		}
	}
	
	private boolean useMssql(final String driverClassName) {
		if (driverClassName == null) {
			return false;
		}
		return driverClassName.contains("com.microsoft.sqlserver.jdbc");
	}

	private Object connectionInfoOrNull(final Object con) {
		return ExternalDBProduct.invoke(con.getClass().getName(), con, "getCatalog");
	}

	private void setContextInfo(final Object con, final ActiveObject ao, final long elapsedTime) {
		try {
			// elapsedTime becomes the trailing eight hex digits of the GUID.
			final String guid = appendGuid(ao, elapsedTime);
			final String catalog = ao.jdbc.runningSherpaOracleInstanceName;
			
			final Connection connection = (Connection) con;

			executeSetContextInfo(connection, guid);

			if (ConfigCache.getBoolean("enable_profile_guid_for_sherpa")) {
				ProfileUtil.addProfile(sherpaLogMessage(catalog, guid));
			}
		} catch (Exception e) {
			Logger.debug("B010", e);
			initializeSherpa(ao);
		}
	}
	
	private void executeSetContextInfo(final Connection connection, final String guid) throws SQLException {
		try (PreparedStatement pstmt = connection.prepareStatement("SET CONTEXT_INFO ?")) {
			// The bytes use the platform default charset.
			pstmt.setBytes(1, guid.getBytes());
			pstmt.executeUpdate();
		}
	}
	
	private String createKey(final Object value) {
		return value.getClass().getName() + "(" + value.getClass().getClassLoader() + ")";
	}
}
