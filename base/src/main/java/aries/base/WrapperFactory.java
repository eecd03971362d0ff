/*
 * Static facade that forwards JDBC open, wrap and unwrap requests to one replaceable
 * IWrapperFactory held in a static field. Until set installs an implementation, calls reach an
 * anonymous instance that overrides nothing, so they get whatever IWrapperFactory itself provides.
 * Connections, statements, prepared statements, callable statements and result sets each have
 * their own wrap overload.
 */
package aries.base;

import aries.base.sql.CommitChecker;
import aries.base.sql.ConnectionObject;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class WrapperFactory {

	/**
	 * Names and JVM descriptors matching open(String, String), wrap(Connection, Object, Throwable)
	 * and unwrap(Connection) in this class.
	 */
	public static final String METHOD_OPEN = "open";
	public static final String METHOD_WRAP = "wrap";
	public static final String METHOD_OPEN_SIGNATURE = "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;";
	public static final String METHOD_WRAP_SIGNATURE = "(Ljava/sql/Connection;Ljava/lang/Object;Ljava/lang/Throwable;)Ljava/sql/Connection;";

	public static final String METHOD_UNWRAP = "unwrap";
	public static final String METHOD_UNWRAP_SIGNATURE = "(Ljava/sql/Connection;)Ljava/sql/Connection;";

	private static IWrapperFactory profile = new IWrapperFactory() {
	};

	private WrapperFactory() {
	}

	/**
	 * A null argument is ignored, so the previous implementation stays in place and the field
	 * always holds one.
	 */
	public static void set(final IWrapperFactory impl) {
		if (impl != null) {
			profile = impl;
		}
	}

	public static Object open(final String jdbcUrl, final String attachedConfName) {
		return profile.open(jdbcUrl, attachedConfName);
	}

	/**
	 * Each parent lookup passes the statistics object together with the raw JDBC object and
	 * returns whatever the installed implementation gives back.
	 */
	public static Connection getParentConnection(final Object statistics, final Connection rawConnection) {
		return profile.getParentConnection(statistics, rawConnection);
	}

	public static Statement getParentStatement(final Object statistics, final Statement rawStatement) {
		return profile.getParentStatement(statistics, rawStatement);
	}

	public static Connection getConnection(final Connection jenConnection, final boolean checkNotClosed, final String dsClassName) {
		return profile.getConnection(jenConnection, checkNotClosed, dsClassName);
	}

	/**
	 * Shorthand that passes checkNotClosed as true.
	 */
	public static Connection wrap(final Connection jenConnection, final Object statistics, final Throwable throwable) {
		return wrap(jenConnection, true, statistics, throwable);
	}

	public static Connection wrap(final Connection jenConnection, final boolean checkNotClosed, final Object statistics, final Throwable throwable) {
		return profile.wrap(jenConnection, checkNotClosed, statistics, throwable);
	}

	public static Connection unwrap(final Connection connection) {
		return profile.unwrap(connection);
	}

	/**
	 * Statement wraps receive the commit checker and the connection object; the prepared and
	 * callable variants also carry the SQL text.
	 */
	public static Statement wrap(final Statement stmt, final Connection conn, final CommitChecker checker, final ConnectionObject connect) {
		return profile.wrap(stmt, conn, checker, connect);
	}

	public static PreparedStatement wrap(final PreparedStatement pstmt, final String sql, final Connection conn, final CommitChecker checker, final ConnectionObject connect) {
		return profile.wrap(pstmt, sql, conn, checker, connect);
	}

	public static CallableStatement wrap(final CallableStatement cstmt, final String sql, final Connection conn, final CommitChecker checker, final ConnectionObject connect) {
		return profile.wrap(cstmt, sql, conn, checker, connect);
	}

	public static ResultSet wrap(final ResultSet result, final Statement statement, final ConnectionObject connect) {
		return profile.wrap(result, statement, connect);
	}

}
