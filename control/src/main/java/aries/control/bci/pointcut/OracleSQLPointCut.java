/*
 * Instruments Oracle JDBC driver classes in oracle.jdbc.driver. Like the other SQL point cuts,
 * refresh fills the statement, prepared, callable and result-set name sets from configuration and
 * reserved names, then calls setClassAll. patch tries the kinds in order and stops at the first
 * success. Prepared and callable statements use the Oracle-specific helper arguments.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.WeaverUtils;
import aries.control.bci.asm.util.CallableStatementHelper;
import aries.control.bci.asm.util.PreparedStatementHelper;
import aries.org.objectweb.asm.extend.ClassWrapper;

/**
 * oracle.jdbc.driver Statement PreparedStatement CallableStatement ResultSet Object
 */
class OracleSQLPointCut extends AbstractProfileSqlPointCut {
	OracleSQLPointCut() {
		allowPackageName = "oracle.jdbc.driver";
		refresh();
	}

	@Override
	public boolean isType(Object o) {
		return o instanceof OracleSQLPointCut;
	}

	@Override
	public void refresh() {
		// Same sequence as the other SQL point cuts: clear, configured names, flag-driven reserved
		// names, then setClassAll last.
		clear();
		addJdbcConfig();
		if (ConfigCache.getBoolean("enable_reserved_sql_pointcut")) {
			reservedOracle();
		}
		if (ConfigCache.getBoolean("enable_reserved_sql_statement")) {
			reservedOracleStatement();
		}
		if (ConfigCache.getBoolean("enable_reserved_sql_preparedstatement")) {
			reservedOraclePreparedStatement();
		}
		if (ConfigCache.getBoolean("enable_reserved_sql_callablestatement")) {
			reservedOracleCallableStatement();
		}
		if (ConfigCache.getBoolean("enable_reserved_sql_resultset")) {
			reservedOracleResultSet();
		}
		setClassAll();
	}

	@Override
	public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper clazz) {
		// The filter and isTarget must both pass before any weaving runs.
		return filter().allow(clazz) && isTarget(clazz) && patch(clazz);
	}

	private boolean patch(ClassWrapper cw) {
		boolean isPatch = WeaverUtils.weaveStatement(classStatement, cw);
		isPatch = isPatch || WeaverUtils.weave(classPreparedStatement, cw,
				() -> PreparedStatementHelper.patch(cw, null, null, classAll.containsBySuperClassName(cw), true, true));
		isPatch = isPatch || WeaverUtils.weave(classCallableStatement, cw,
				() -> {
					// The superclass lookup is computed once and passed both negated and as is. If
					// the superclass is already in classAll, the call becomes patch(cw, false,
					// true, true).
					boolean exist = classAll.containsBySuperClassName(cw);
					return CallableStatementHelper.patch(cw, !exist, exist, true);
				});
		// Reached only when none of the three statement weaves succeeded.
		return isPatch || WeaverUtils.weaveResultSet(classResultSet, cw);
	}

	private void reservedOracle() {
		reservedOracleStatement();
		reservedOraclePreparedStatement();
		reservedOracleCallableStatement();
		reservedOracleResultSet();
	}

	private void reservedOracleStatement() {
		classStatement.put("oracle.jdbc.driver.OracleStatement");
	}

	private void reservedOraclePreparedStatement() {
		classPreparedStatement.put("oracle.jdbc.driver.OraclePreparedStatement");
	}

	private void reservedOracleCallableStatement() {
		classCallableStatement.put("oracle.jdbc.driver.OracleCallableStatement");
	}

	private void reservedOracleResultSet() {
		// Result sets get two reserved names, while every other kind gets one.
		classResultSet.put("oracle.jdbc.driver.OracleResultSetImpl");
		classResultSet.put("oracle.jdbc.driver.InsensitiveScrollableResultSet");
	}
}
