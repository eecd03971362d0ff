/*
 * Marks Tibero database sessions with a guid so that database-side activity can be matched to a
 * traced transaction. invoke acts only on statements whose class name contains the Tibero JDBC
 * package. It fetches the statement's connection reflectively and reads the database name from the
 * connection's info field. It then stores the guid, the current SQL count and the instance name on
 * activeObject.jdbc. setIdentifier then builds the final guid string and sends it to the session
 * through dbms_session.set_identifier. A failure at either stage clears those jdbc fields, so no
 * partial guid remains.
 */
package aries.runtime.tracer.sherpa;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.util.ClassUtility;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ProfileUtil;
import aries.runtime.tracer.impl.ExternalDBProduct;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Tibero 세션에 dbms_session.set_identifier로 guid를 설정한다.
 */
public class SherpaTiberoConnector extends AbstractSherpaConnector {
	
	public void invoke(Object stmt, ActiveObject activeObject, long elapsed_time) {
			try{
				// Null statements and statements from any other driver return at once, leaving
				// activeObject untouched.
				if(stmt == null || !(stmt.getClass().getName().contains("com.tmax.tibero.jdbc"))) {
					return;
				}
				// The call key combines the class name with its class loader's string form, so
				// same-named classes from different loaders give distinct keys.
				final Object connection = ExternalDBProduct.invoke(createKey(stmt),
						stmt, "getConnection");
				if(connection instanceof Connection){
					final Object instanceName = connectionInfoOrNull(connection);
					activeObject.jdbc.guidOrNull = createGuid(activeObject);
					// The sequence records how many SQL statements the transaction had run when
					// the guid was attached.
					activeObject.jdbc.runningSherpaOracleSequence = activeObject.jdbc.sqlCount;
					activeObject.jdbc.runningSherpaOracleInstanceName = instanceName != null ? instanceName.toString() : "";
					this.setIdentifier(connection, activeObject, elapsed_time);
				}
			}catch(Exception exception){
				Logger.debug("B010", exception);
				// Any exception resets all three fields to their empty state: guid null, sequence
				// -1 and instance name empty.
				activeObject.jdbc.guidOrNull = null;
				activeObject.jdbc.runningSherpaOracleSequence = -1;
				activeObject.jdbc.runningSherpaOracleInstanceName = "";
			}
					
	}

	/**
	 * connection의 info 필드에서 데이터베이스 이름을 얻는다. info가 없으면 null.
	 * @param connection
	 * @return
	 */
	private Object connectionInfoOrNull(Object connection) {

		// Reads a field named info reflectively; the database name comes from calling
		// getDatabaseName on that object.
		final Object connectionInfo = (Object) ClassUtility.getFieldValue(connection, "info");
		
		if(connectionInfo != null)
			return (Object) ExternalDBProduct.invoke(connectionInfo.getClass().getName(),
					connectionInfo, "getDatabaseName");
		else
			return null;
	}

	/**
	 * guid를 만들어 세션 식별자로 설정하고, 설정에 따라 프로파일에 남긴다.
	 * 실패하면 sherpa 정보를 초기화한다.
	 * @param connection
	 * @param activeObject
	 * @param elapsed_time
	 */
	private void setIdentifier(Object connection, ActiveObject activeObject, long elapsed_time) {

		try {
			final String guid = this.appendGuid(activeObject, elapsed_time);
			final Connection conn = (Connection)connection;
			this.executeSetIdentifier(conn, guid);
			// The profile entry is written only when enable_profile_guid_for_sherpa is true; the
			// identifier itself is set either way.
			if (ConfigCache.getBoolean("enable_profile_guid_for_sherpa")) {
				ProfileUtil.addProfile(sherpaLogMessage(activeObject.jdbc.runningSherpaOracleInstanceName,
						guid));
			}
		} catch(Exception exception){
			Logger.debug("B010", exception);
			this.initializeSherpa(activeObject);
		}
	}

	private void executeSetIdentifier(Connection conn, String guid)
			throws SQLException {
		// try-with-resources closes the statement even when executeUpdate throws; the SQLException
		// then reaches setIdentifier's catch, which resets the sherpa state.
		try (CallableStatement cstmt = conn.prepareCall("{ call dbms_session.set_identifier(?); }")) {
			cstmt.setString(1, guid);
			cstmt.executeUpdate();
		}
	}
		
	private String createKey(Object obj) {
		return obj.getClass().getName() + "(" + obj.getClass().getClassLoader() + ")";
	}
}
