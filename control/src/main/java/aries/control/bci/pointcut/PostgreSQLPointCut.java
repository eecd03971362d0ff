/*
 * Instruments PostgreSQL JDBC classes, along with the com.edb driver names listed as reserved.
 * refresh fills the four name sets as the other SQL point cuts do. perform requires the class to
 * be in classAll. patch weaves statements, prepared statements, callable statements and result
 * sets in that order, stopping at the first success. AbstractJdbc2Statement gets
 * prepared-statement weaving inside the statement step.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.WeaverUtils;
import aries.control.bci.asm.util.PreparedStatementHelper;
import aries.control.bci.asm.util.StatementHelper;
import aries.org.objectweb.asm.extend.ClassWrapper;

/**
 * org.postgresql Statement PreparedStatement CallableStatement ResultSet Object
 */
class PostgreSQLPointCut extends AbstractProfileSqlPointCut {
	/**
	 * Used both as a reserved Statement name and to pick out the special case inside patch.
	 */
	private static final String POSTGRESQL_ABSTRACT_STATEMENT = "org.postgresql.jdbc2.AbstractJdbc2Statement";

	PostgreSQLPointCut() {
		allowPackageName = "org.postgresql";
		refresh();
	}

	@Override
	public boolean isType(Object o) {
		return o instanceof PostgreSQLPointCut;
	}

	@Override
	public void refresh() {
		clear();
		addJdbcConfig();
		if (ConfigCache.getBoolean("enable_reserved_sql_pointcut")) {
			reservedPostgreSQL();
		}
		if (ConfigCache.getBoolean("enable_reserved_sql_statement")) {
			reservedPostgreSQLStatement();
		}
		if (ConfigCache.getBoolean("enable_reserved_sql_preparedstatement")) {
			reservedPostgreSQLPreparedStatement();
		}
		if (ConfigCache.getBoolean("enable_reserved_sql_callablestatement")) {
			reservedPostgreSQLCallableStatement();
		}
		if (ConfigCache.getBoolean("enable_reserved_sql_resultset")) {
			reservedPostgreSQLResultSet();
		}
		setClassAll();
	}

	@Override
	public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper clazz) {
		// Unlike the MySQL and Oracle point cuts, the target test is classAll.contains rather than
		// isTarget.
		return filter().allow(clazz) && classAll.contains(clazz) && patch(clazz);
	}

	private boolean patch(ClassWrapper clazz) {
		// For AbstractJdbc2Statement, StatementHelper runs and then PreparedStatementHelper runs
		// as well. The lambda returns the prepared-statement result in place of isPatched.
		boolean isPatch = WeaverUtils.weave(classStatement, clazz, () -> {
			boolean isPatched = StatementHelper.patch(clazz);
			if (POSTGRESQL_ABSTRACT_STATEMENT.equals(clazz.getClassName())) {
				return PreparedStatementHelper.patch(clazz, null, null, classAll.containsBySuperClassName(clazz));
			}
			return isPatched;
		});
		// AbstractJdbc2Statement is also in classPreparedStatement. Once the statement step above
		// succeeds, the || skips this second weave for it.
		isPatch = isPatch || WeaverUtils.weave(classPreparedStatement, clazz,
				() -> PreparedStatementHelper.patch(clazz, null, null, classAll.containsBySuperClassName(clazz)));
		// The superclass flag is passed straight in here, instead of being evaluated inside a
		// lambda.
		isPatch = isPatch || WeaverUtils.weaveCallableStatement(classCallableStatement, clazz, classAll.containsBySuperClassName(clazz));
		return isPatch || WeaverUtils.weaveResultSet(classResultSet, clazz);
	}

	private void reservedPostgreSQL() {
		reservedPostgreSQLStatement();
		reservedPostgreSQLPreparedStatement();
		reservedPostgreSQLCallableStatement();
		reservedPostgreSQLResultSet();
	}

	private void reservedPostgreSQLStatement() {
		classStatement.put(POSTGRESQL_ABSTRACT_STATEMENT);
		classStatement.put("com.edb.jdbc2.AbstractJdbc2Statement");
		classStatement.put("com.edb.jdbc.PgStatement");
		classStatement.put("org.postgresql.jdbc.PgStatement");
	}

	private void reservedPostgreSQLPreparedStatement() {
		// The same name as POSTGRESQL_ABSTRACT_STATEMENT, so this class is listed under both
		// Statement and PreparedStatement.
		classPreparedStatement.put("org.postgresql.jdbc2.AbstractJdbc2Statement");
		classPreparedStatement.put("com.edb.jdbc2.AbstractJdbc2Statement");
		classPreparedStatement.put("com.edb.jdbc.PgPreparedStatement");
		classPreparedStatement.put("org.postgresql.jdbc.PgPreparedStatement");
	}

	private void reservedPostgreSQLCallableStatement() {
		classCallableStatement.put("com.edb.jdbc.PgCallableStatement");
	}

	private void reservedPostgreSQLResultSet() {
		classResultSet.put("org.postgresql.jdbc2.AbstractJdbc2ResultSet");
		classResultSet.put("com.edb.jdbc2.AbstractJdbc2ResultSet");
		classResultSet.put("com.edb.jdbc.PgResultSet");
		classResultSet.put("org.postgresql.jdbc.PgResultSet");
	}
}
