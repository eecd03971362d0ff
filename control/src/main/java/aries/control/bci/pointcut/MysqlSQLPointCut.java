/*
 * Instruments MySQL JDBC driver classes whose names start with "com.mysql.". refresh fills four
 * class-name sets: statement, prepared statement, callable statement and result set. They come
 * from JDBC configuration plus built-in names switched on by config flags, and setClassAll runs
 * last. perform patches a class only if it passes the filter and isTarget. patch then tries the
 * four kinds in a fixed order and stops at the first one that succeeds.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.WeaverUtils;
import aries.control.bci.asm.util.PreparedStatementHelper;
import aries.org.objectweb.asm.extend.ClassWrapper;

/**
 * com.mysql Statement PreparedStatement CallableStatement ResultSet Object
 */
class MysqlSQLPointCut extends AbstractProfileSqlPointCut {
	MysqlSQLPointCut() {
		allowPackageName = "com.mysql.";
		refresh();
	}

	@Override
	public boolean isType(Object o) {
		return o instanceof MysqlSQLPointCut;
	}

	@Override
	public void refresh() {
		// The order matters: clear, then the configured names, then the reserved names, and
		// setClassAll only after every set holds its entries.
		clear();
		addJdbcConfig();
		// The general flag adds all four reserved groups, and each later flag adds one group. With
		// both the general flag and a specific flag on, that group is put twice.
		if (ConfigCache.getBoolean("enable_reserved_sql_pointcut")) {
			reservedMysql();
		}
		if (ConfigCache.getBoolean("enable_reserved_sql_statement")) {
			reservedMysqlStatement();
		}
		if (ConfigCache.getBoolean("enable_reserved_sql_preparedstatement")) {
			reservedMysqlPreparedStatement();
		}
		if (ConfigCache.getBoolean("enable_reserved_sql_callablestatement")) {
			reservedMysqlCallableStatement();
		}
		if (ConfigCache.getBoolean("enable_reserved_sql_resultset")) {
			reservedMysqlResultSet();
		}
		setClassAll();
	}

	@Override
	public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper clazz) {
		// The && short-circuits, so patch runs only for classes that both pass the filter and are
		// targets.
		return filter().allow(clazz) && isTarget(clazz) && patch(clazz);
	}

	private boolean patch(ClassWrapper clazz) {
		// The || chain stops at the first successful weave. A class woven as a Statement is not
		// also tried as a PreparedStatement, CallableStatement or ResultSet.
		boolean isPatch = WeaverUtils.weaveStatement(classStatement, clazz);
		// The third argument tells the helper whether the class's superclass is itself in
		// classAll. The callable branch below uses the same prepared-statement helper.
		isPatch = isPatch || WeaverUtils.weave(classPreparedStatement, clazz,
				() -> PreparedStatementHelper.patch(clazz, useFiled(clazz), classAll.containsBySuperClassName(clazz)));
		isPatch = isPatch || WeaverUtils.weave(classCallableStatement, clazz,
				() -> PreparedStatementHelper.patch(clazz, useFiled(clazz), classAll.containsBySuperClassName(clazz)));
		return isPatch || WeaverUtils.weaveResultSet(classResultSet, clazz);
	}

	/**
	 * Returns false only for exactly com.mysql.jdbc.ServerPreparedStatement; every other class
	 * passes true.
	 */
	private boolean useFiled(ClassWrapper clazz) {
		return !clazz.getClassName().equals("com.mysql.jdbc.ServerPreparedStatement");
	}

	/**
	 * Shorthand for enabling all four reserved groups at once.
	 */
	private void reservedMysql() {
		reservedMysqlStatement();
		reservedMysqlPreparedStatement();
		reservedMysqlCallableStatement();
		reservedMysqlResultSet();
	}

	private void reservedMysqlStatement() {
		classStatement.put("com.mysql.jdbc.Statement");
		classStatement.put("com.mysql.jdbc.StatementImpl");
		classStatement.put("com.mysql.cj.jdbc.StatementImpl");
	}

	private void reservedMysqlPreparedStatement() {
		classPreparedStatement.put("com.mysql.jdbc.PreparedStatement");
		classPreparedStatement.put("com.mysql.cj.jdbc.PreparedStatement");
		classPreparedStatement.put("com.mysql.cj.jdbc.ClientPreparedStatement");
	}

	private void reservedMysqlCallableStatement() {
		classCallableStatement.put("com.mysql.cj.jdbc.CallableStatement");
	}

	private void reservedMysqlResultSet() {
		classResultSet.put("com.mysql.jdbc.ResultSet");
		classResultSet.put("com.mysql.jdbc.ResultSetImpl");
		classResultSet.put("com.mysql.cj.jdbc.result.ResultSetImpl");
	}
}
