package aries.control.bci.pointcut;

import aries.base.bci.AsmCommon;
import aries.base.config.ConfigCache;
import aries.control.bci.PatchExecutor;
import aries.control.bci.type.DbKindType;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.util.StringSet;

/**
 * DB 종류별로 PointCut 을 적용하기 위한 CLASS
 */
public class DbKindPointCut extends AbstractPointCut {

	private static final String EXECUTE = "execute";
	private static final String EXECUTE_QUERY = "executeQuery";
	private static final String EXECUTE_UPDATE = "executeUpdate";
	private static final String EXECUTE_BATCH = "executeBatch";
	private static final String EXECUTE_LARGE_BATCH = "executeLargeBatch";
	private static final String EXECUTE_LARGE_UPDATE = "executeLargeUpdate";
	private static final String EXECUTE_QUERY_INTERNAL = "executeQueryInternal";
	private static final String DB2_START_PACKAGE = "com.ibm.db2.jcc";

	/**
	 * 생성자
	 */
	public DbKindPointCut() {
		super.patchExecutor = new PatchExecutor(this.getClass(), DbKindType.TYPE);
		this.refresh();
	}

	/**
	 * refresh() 함수 오버라이딩
	 */
	@Override
	public void refresh() {
		super.classSelector = new ClassSelector();

		if (ConfigCache.getBoolean("enable_reserved_sql_pointcut"))
			this.reserved();

		this.filter().refresh();
	}

	/**
	 * DB 종류별 적용 Point Cut 을 설정한다.
	 */
	private void reserved() {
		setClass("oracle.jdbc.driver.OracleStatement", (byte) 22);
		setClass("oracle.jdbc.driver.OraclePreparedStatement", (byte) 22);
		setClass("oracle.jdbc.driver.OracleCallableStatement", (byte) 22);

		setClass("com.mysql.jdbc.Statement", (byte) 24);
		setClass("com.mysql.jdbc.StatementImpl", (byte) 24);
		setClass("com.mysql.jdbc.PreparedStatement", (byte) 24);
		setClass("com.mysql.cj.jdbc.PreparedStatement", (byte) 24);
		setClass("com.mysql.cj.jdbc.StatementImpl", (byte) 24);
		setClass("com.mysql.cj.jdbc.ClientPreparedStatement", (byte) 24);
		setClass("com.mysql.cj.jdbc.CallableStatement", (byte) 24);
		
		setClass("org.mariadb.jdbc.MySQLStatement", (byte) 30);
		setClass("org.mariadb.jdbc.MariaDbStatement", (byte) 30);
		setClass("org.mariadb.jdbc.MySQLPreparedStatement", (byte) 30);
		setClass("org.mariadb.jdbc.AbstractMariaDbPrepareStatement", (byte) 30);
		setClass("org.mariadb.jdbc.AbstractPrepareStatement", (byte) 30);
		setClass("org.mariadb.jdbc.MariaDbClientPreparedStatement", (byte) 30);
		setClass("org.mariadb.jdbc.MariaDbServerPreparedStatement", (byte) 30);
		setClass("org.mariadb.jdbc.BasePrepareStatement", (byte) 30);
		setClass("org.mariadb.jdbc.MariaDbPreparedStatementClient", (byte) 30);
		setClass("org.mariadb.jdbc.MariaDbPreparedStatementServer", (byte) 30);
		setClass("org.mariadb.jdbc.MariaDbCallableStatement", (byte) 30);
		setClass("org.mariadb.jdbc.ClientSidePreparedStatement", (byte) 30);
		setClass("org.mariadb.jdbc.Statement", (byte) 30);
		setClass("org.mariadb.jdbc.ClientPreparedStatement", (byte) 30);
		setClass("org.mariadb.jdbc.BaseCallableStatement", (byte) 30);

		setClass("org.apache.derby.impl.jdbc.EmbedStatement", (byte) 28);
		setClass("org.apache.derby.impl.jdbc.EmbedPreparedStatement", (byte) 28);

		setClass("org.apache.derby.client.am.Statement", (byte) 28);
		setClass("org.apache.derby.client.am.PreparedStatement", (byte) 28);

		setClass("jdbc.GhostStatement", (byte) 29);
		setClass("jdbc.GhostPreparedStatement", (byte) 29);
		setClass("jdbc.GhostCallableStatement", (byte) 29);
		setClass("PreparedStatementMock", (byte) 29);
		setClass("test.CallableStatementMock", (byte) 29);

		setClass("org.postgresql.jdbc2.AbstractJdbc2Statement", (byte) 25);
		setClass("com.edb.jdbc2.AbstractJdbc2Statement", (byte) 25);
		setClass("com.edb.jdbc.PgStatement", (byte) 25);
		setClass("com.edb.jdbc.PgPreparedStatement", (byte) 25);
		setClass("com.edb.jdbc.PgCallableStatement", (byte) 25);
		setClass("org.postgresql.jdbc.PgStatement", (byte) 25);
		setClass("org.postgresql.jdbc.PgPreparedStatement", (byte) 25);
		setClass("org.postgresql.jdbc.PgCallableStatement", (byte) 25);

		setClass("net.sourceforge.jtds.jdbc.JtdsStatement", (byte) 27);
		setClass("net.sourceforge.jtds.jdbc.JtdsPreparedStatement", (byte) 27);
		setClass("com.microsoft.sqlserver.jdbc.SQLServerStatement", (byte) 27);
		setClass("com.microsoft.sqlserver.jdbc.SQLServerPreparedStatement", (byte) 27);

		if (ConfigCache.getBoolean("enable_coldfusion_sql_pointcut")) {
			setClass("macromedia.jdbc.sqlserverbase.dde7", (byte) 27);
			setClass("macromedia.jdbc.sqlserverbase.ddd2", (byte) 27);
			setClass("macromedia.jdbc.sqlserverbase.ddea", (byte) 27);
		}

		setClass("cubrid.jdbc.driver.CUBRIDStatement", (byte) 26);
		setClass("cubrid.jdbc.driver.CUBRIDPreparedStatement", (byte) 26);

		// DB2관련
		setClass("com.ibm.db2.jcc.a.lg", (byte) 23);
		setClass("com.ibm.db2.jcc.a.mg", (byte) 23);
		setClass("com.ibm.db2.jcc.b.qh", (byte) 23);
		setClass("com.ibm.db2.jcc.b.gd", (byte) 23);
		setClass("com.ibm.db2.jcc.b.rh", (byte) 23);
		setClass("com.ibm.db2.jcc.c.sh", (byte) 23);
		setClass("com.ibm.db2.jcc.c.gd", (byte) 23);
		setClass("com.ibm.db2.jcc.c.th", (byte) 23);
		setClass("com.ibm.db2.jcc.b.tk", (byte) 23);
		setClass("com.ibm.db2.jcc.b.uk", (byte) 23);

		setClass("com.ibm.db2.jcc.am.bf", (byte) 23);
		setClass("com.ibm.db2.jcc.am.ef", (byte) 23);
		setClass("com.ibm.db2.jcc.am.lf", (byte) 23);
		setClass("com.ibm.db2.jcc.am.lm", (byte) 23);
		setClass("com.ibm.db2.jcc.am.mm", (byte) 23);
		setClass("com.ibm.db2.jcc.am.mf", (byte) 23);
		setClass("com.ibm.db2.jcc.am.jf", (byte) 23);
		setClass("com.ibm.db2.jcc.am.jo", (byte) 23);
		setClass("com.ibm.db2.jcc.am.ff", (byte) 23);
		setClass("com.ibm.db2.jcc.am.um", (byte) 23);
		setClass("com.ibm.db2.jcc.am.gn", (byte) 23);
		setClass("com.ibm.db2.jcc.am.ho", (byte) 23);
		setClass("com.ibm.db2.jcc.am.hn", (byte) 23);
		setClass("com.ibm.db2.jcc.am.io", (byte) 23);
		setClass("com.ibm.db2.jcc.am.oo", (byte) 23);
		setClass("com.ibm.db2.jcc.am.po", (byte) 23);
		setClass("com.ibm.db2.jcc.am.tm", (byte) 23);
		setClass("com.ibm.db2.jcc.am.CallableStatement", (byte) 23);
		setClass("com.ibm.db2.jcc.sqlj.g", (byte) 23);
		setClass("com.ibm.db2.jcc.sqlj.m", (byte) 23);

		setClass("com.ibm.db2.jcc.DB2Statement", (byte) 23);
		setClass("com.ibm.db2.jcc.DB2PreparedStatement", (byte) 23);
		setClass("com.ibm.db2.jcc.DB2CallableStatement", (byte) 23);
		setClass("com.ibm.db2.jcc.DB2ResultSet", (byte) 23);
		setClass("sqlj.runtime.profile.RTStatement", (byte) 23);

		setClass(DB2_START_PACKAGE, (byte) 23);
		
		// INDEP
		setClass("indep.jdbc.core.JdbcStatement", (byte) 38);
		setClass("indep.jdbc.core.JdbcPreparedStatement", (byte) 38);
		setClass("indep.jdbc.core.JdbcCallableStatement", (byte) 38);

	    // TIBERO
		setClass("com.tmax.tibero.jdbc.TbStatement", (byte) 41);
		setClass("com.tmax.tibero.jdbc.TbPreparedStatement", (byte) 41);
		setClass("com.tmax.tibero.jdbc.TbCallableStatement", (byte) 41);
		setClass("com.tmax.tibero.jdbc.driver.TbStatement", (byte) 41);
		setClass("com.tmax.tibero.jdbc.driver.TbPreparedStatement", (byte) 41);
		setClass("com.tmax.tibero.jdbc.driver.TbPreparedStatementImpl", (byte) 41);
	    setClass("com.tmax.tibero.jdbc.driver.TbCallableStatementImpl", (byte) 41);
	}/*

		DB 종류를 설정한다.

		@param className 클래스명
		@param type DB 종류
	*/
	private void setClass(String className, byte  type) {
		super.classSelector.add(className, EXECUTE);
		super.classSelector.add(className, EXECUTE_BATCH);
		super.classSelector.add(className, EXECUTE_QUERY);
		super.classSelector.add(className, EXECUTE_UPDATE);
		super.classSelector.add(className, EXECUTE_LARGE_UPDATE);
		super.classSelector.add(className, EXECUTE_LARGE_BATCH);
		super.classSelector.add(className, EXECUTE_QUERY_INTERNAL);
		AsmCommon.putDBCallType(className, type);
	}

	/**
	 * methodName이 수집대상인지 여부 리턴
	 * 
	 * @param methodName
	 * @return
	 */
	private boolean isExecuteMethod(String methodName) {
		return EXECUTE.equals(methodName) || EXECUTE_QUERY.equals(methodName) || EXECUTE_UPDATE.equals(methodName)
				|| EXECUTE_BATCH.equals(methodName) || EXECUTE_LARGE_UPDATE.equals(methodName)
				|| EXECUTE_LARGE_BATCH.equals(methodName) || EXECUTE_QUERY_INTERNAL.equals(methodName);
	}
	
	/**
	 * byte code를 patch한다.
	 *
	 * @param loader
	 * @param classBeingRedefined Class 객체, null일 수도 있음
	 * @param classfileBuffer byte code
	 * @param clazz 클래스 객체
	 * @return Patch여부
	 */
	@Override
	public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper clazz) {
		// BCI 모드, 동기 SQL PointCut 적용 여부 검사
		if (!ConfigCache.getBoolean("enable_sql_pointcut") || !ConfigCache.getBoolean("topology_mode") || !super.filter().allow(clazz))
			return false;

		if(clazz.getClassName().startsWith(DB2_START_PACKAGE)){
			return patchForDB2(clazz);
		}
		
		MethodSelector selector = getSelector(clazz);
		if (selector != null) {
			return super.patchExecutor.patch(clazz, selector);
		}

		return false;
	}
	
	/**
	 * DB2용 perform.
	 * 
	 * @param clazz
	 * @return
	 */
	private boolean patchForDB2(ClassWrapper clazz) {
		StringSet interfaceSet = StringSet.createStringSet(clazz.getInterfaceNames());
		if (interfaceSet.isEmpty()) {
			return false;
		}

		if (interfaceSet.contains("com.ibm.db2.jcc.DB2Statement")
				|| interfaceSet.contains("com.ibm.db2.jcc.DB2PreparedStatement")
				|| interfaceSet.contains("com.ibm.db2.jcc.DB2CallableStatement")
				|| interfaceSet.contains("com.ibm.db2.jcc.DB2ResultSet")) {
			return patch(clazz);

		} else if(clazz.getClassName().startsWith("com.ibm.db2.jcc.sqlj") && interfaceSet.contains("sqlj.runtime.profile.RTStatement")){
			return patch(clazz);

		}
		return false;
	}
	
	/**
	 * 실제 Patch
	 * @param clazz
	 * @return
	 */
	private boolean patch(ClassWrapper clazz) {
		return super.patchExecutor.patch(clazz, null, (m, c, s) -> {
			if (PointCutValidator.validation(c.getClassName(), m)) {
				// patch 할 method 일경우만 체크
				if (this.isExecuteMethod(m.mn.name)) {
					setClass(c.getClassName(), (byte) 23);
					return true;
				}
			}
			return false;
		});
	}
}
