/*
 * Applies the shared SQL profiling weave to test JDBC classes under jdbc. and to a few mock
 * classes, each group switched on by its own config flag. refresh clears the statement, prepared
 * statement, callable statement and result set sets, reloads the JDBC config, adds the enabled
 * test classes and then recomputes classAll. perform weaves only after both the filter and
 * isTarget accept the class.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.WeaverUtils;
import aries.org.objectweb.asm.extend.ClassWrapper;

class GhostSQLPointCut extends AbstractProfileSqlPointCut {
	
	GhostSQLPointCut() {
		super();
		// Assigned before refresh runs in the constructor.
		this.allowPackageName = "jdbc.";
		refresh();
	}
	
	@Override
	public boolean isType(Object obj) {
		return ((obj instanceof GhostSQLPointCut) ? true : false);
	}

	@Override
	public void refresh() {
		clear();
		
		addJdbcConfig();
		
		// The flags are independent; enable_reserved_sql_pointcut adds all four groups,
		// overlapping the finer flags below it.
		if(ConfigCache.getBoolean("enable_reserved_sql_pointcut")) { reserveTestDB(); }
		if(ConfigCache.getBoolean("enable_reserved_sql_statement")) { reserveTestDBStatement(); }
		if(ConfigCache.getBoolean("enable_reserved_sql_preparedstatement")) { reserveTestDBPreparedStatement(); }
		if(ConfigCache.getBoolean("enable_reserved_sql_callablestatement")) { reserveTestDBCallableStatement(); }
		if(ConfigCache.getBoolean("enable_reserved_sql_resultset")) { reserveTestDBResultSet(); }
		
		// Runs after every put so classAll is computed from the final sets.
		setClassAll();		
	}
	
	@Override
	public boolean perform(ClassLoader loader, Class<?> cls, byte[] b, ClassWrapper cw) {
		// Short-circuit order: weaving is attempted only after the filter and isTarget both pass.
		return (filter().allow(cw) && isTarget(cw) && patch(cw));
	}
	
	private boolean patch(ClassWrapper cw) {		
		// The last argument tells the weaver whether the class's superclass is in classAll.
		return WeaverUtils.weaveAll(classStatement, classPreparedStatement, classCallableStatement, classResultSet
				, cw, useField(cw), classAll.containsBySuperClassName(cw));
	}
	
	/**
	 * Only jdbc.GhostCallableStatement is woven without the field; every other class gets true.
	 */
	private boolean useField(ClassWrapper classWrapper) {
		return !classWrapper.getClassName().equals("jdbc.GhostCallableStatement");
	}
	
	private void reserveTestDB() {
		reserveTestDBStatement();
		reserveTestDBPreparedStatement();
		reserveTestDBCallableStatement();
		reserveTestDBResultSet();
	}
	
	private void reserveTestDBStatement() {
		classStatement.put("jdbc.GhostStatement"); // test 용
	}
	
	private void reserveTestDBPreparedStatement() {
		classPreparedStatement.put("jdbc.GhostPreparedStatement"); // test 용
		classPreparedStatement.put("PreparedStatementMock"); // test 용
	}
	
	private void reserveTestDBCallableStatement() {
		classCallableStatement.put("jdbc.GhostCallableStatement"); // test 용
		classCallableStatement.put("test.CallableStatementMock"); // test 용
	}
	
	private void reserveTestDBResultSet() {
		classResultSet.put("jdbc.GhostResultSet"); // test 용
		classResultSet.put("test.ResultSetMock"); // test 용
	}
	
}
