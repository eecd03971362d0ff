/*
 * Weaves statement, prepared-statement, callable-statement and result-set classes found in the
 * JDBC wrapper package. refresh clears the class tables, loads the configured JDBC classes, then
 * adds reserved wrapper names per flag, and calls setClassAll only after every table is filled.
 * The general flag adds all reserved kinds, while each specific flag adds only its own kind.
 * perform chains filter, target check and patch with &&, so a later step runs only when the
 * earlier ones pass. patch tries each kind in a fixed order and stops at the first success.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.WeaverUtils;
import aries.control.bci.asm.util.PreparedStatementHelper;
import aries.org.objectweb.asm.extend.ClassWrapper;

/**
 * SAP JDBC
 *
 */
class SapJdbcPointCut extends AbstractProfileSqlPointCut {

	SapJdbcPointCut() {
		allowPackageName = "com.sap.engine.services.dbpool.";

		refresh();
	}

	@Override
	public boolean isType(Object o) {
		// Matches any instance of this class, subclasses included, through instanceof.
		return o instanceof SapJdbcPointCut;
	}

	@Override
	public void refresh() {
		clear();

		addJdbcConfig();

		// This flag and the per-kind flags below may both add the same reserved name.
		if (ConfigCache.getBoolean("enable_reserved_sql_pointcut")) {
			reserved();
		}

		if (ConfigCache.getBoolean("enable_reserved_sql_statement")) {
			reservedStatement();
		}
		if (ConfigCache.getBoolean("enable_reserved_sql_preparedstatement")) {
			reservedPreparedStatement();
		}
		if (ConfigCache.getBoolean("enable_reserved_sql_callablestatement")) {
			reservedCallableStatement();
		}
		if (ConfigCache.getBoolean("enable_reserved_sql_resultset")) {
			reservedResultSet();
		}

		setClassAll();
	}

	@Override
	public boolean perform(final ClassLoader loader, final Class<?> classBeingRedefined, final byte[] classfileBuffer, ClassWrapper clazz) {
		return filter().allow(clazz) && isTarget(clazz) && patch(clazz);
	}

	private boolean patch(final ClassWrapper clazz) {
		boolean isPatch = WeaverUtils.weaveStatement(classStatement, clazz);

		// Because of ||, a class already woven as a statement never reaches the prepared-statement
		// step; for example, a statement match returns true right away. The last argument tells
		// patchSap whether the combined table holds the class's superclass name.
		isPatch = isPatch || WeaverUtils.weave(classPreparedStatement, clazz, () -> PreparedStatementHelper.patchSap(clazz,true, classAll.containsBySuperClassName(clazz)));

		// Callable statements use the same patchSap call and arguments as prepared statements, and
		// this step is reached only if the earlier steps failed.
		isPatch = isPatch || WeaverUtils.weave(classCallableStatement, clazz, () -> PreparedStatementHelper.patchSap(clazz, true, classAll.containsBySuperClassName(clazz)));

		return isPatch || WeaverUtils.weaveResultSet(classResultSet, clazz);
	}


	private void reserved() {
		reservedStatement();
		reservedPreparedStatement();
		reservedCallableStatement();
		reservedResultSet();
	}

	private void reservedStatement() {
		classStatement.put("com.sap.engine.services.dbpool.wrappers.StatementWrapper");
	}

	private void reservedPreparedStatement() {
		classPreparedStatement.put("com.sap.engine.services.dbpool.wrappers.PreparedStatementWrapper");
	}

	private void reservedCallableStatement() {
		classCallableStatement.put("com.sap.engine.services.dbpool.wrappers.CallableStatementWrapper");
	}

	private void reservedResultSet() {

	}
}
