package aries.runtime.tracer.impl;

import aries.runtime.tracer.ActiveObject;
import aries.util.IpUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * DB2 only (enable_db2_additional_trace): shows on the connection which transaction runs the SQL, as its
 * client information: the application name is the transaction name, the client user and host its user
 * and client IP.
 */
final class DB2Trace {

	private DB2Trace() {
	}

	static void setInfo(Statement statement, ActiveObject activeObject) throws SQLException {
		Connection connection = statement.getConnection();
		if (connection == null) {
			return;
		}
		connection.setClientInfo("ApplicationName", activeObject.serviceName);
		connection.setClientInfo("ClientUser", activeObject.login);
		connection.setClientInfo("ClientHostname", activeObject.ipaddr == null ? null : IpUtil.toString(activeObject.ipaddr));
	}
}
