package aries.runtime.tracer.impl;

import aries.runtime.tracer.ActiveObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * DB2 only, for the EXEM DB monitor (enable_db2_for_exem): puts the GUID of the transaction running the
 * SQL (its id when it has none) in the accounting information of the connection, where the monitor
 * reads it to link its DB session to the transaction.
 */
final class ExemDB2Trace {

	private ExemDB2Trace() {
	}

	static void setInfo(Statement statement, ActiveObject activeObject) throws SQLException {
		Connection connection = statement.getConnection();
		if (connection == null) {
			return;
		}
		connection.setClientInfo("ClientAccountingInformation",
				activeObject.guid != null ? activeObject.guid : Long.toString(activeObject.txid));
	}
}
