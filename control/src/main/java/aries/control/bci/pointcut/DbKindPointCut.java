/*
 * Marks JDBC statement classes of known drivers for SQL instrumentation and patches their
 * execute-family methods. The constructor and refresh rebuild the ClassSelector, filling it
 * through reserved and setClass when enable_reserved_sql_pointcut is on; setClass also records
 * each class's database kind with AsmCommon. At load time perform checks three gates (two config
 * flags and the filter), then sends classes under the DB2_START_PACKAGE prefix to patchForDB2,
 * which decides by interface names, and every other class to the selector from getSelector.
 * Patching a matched DB2 method also registers its class through setClass, so the selector and
 * kind map grow while classes load.
 */
package aries.control.bci.pointcut;

import aries.base.bci.AsmCommon;
import aries.base.config.ConfigCache;
import aries.control.bci.PatchExecutor;
import aries.control.bci.type.DbKindType;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.core.RemoteCallTypeDef;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.util.StringSet;

/**
 * DB 종류별로 PointCut 을 적용하기 위한 CLASS
 */
public class DbKindPointCut extends AbstractPointCut {

	/**
	 * These seven method names are used in two places, setClass and isExecuteMethod, and must stay
	 * in step there, or selector matching and the DB2 callback would pick different methods.
	 */
	private static final String EXECUTE = "execute";
	private static final String EXECUTE_QUERY = "executeQuery";
	private static final String EXECUTE_UPDATE = "executeUpdate";
	private static final String EXECUTE_BATCH = "executeBatch";
	private static final String EXECUTE_LARGE_BATCH = "executeLargeBatch";
	private static final String EXECUTE_LARGE_UPDATE = "executeLargeUpdate";
	private static final String EXECUTE_QUERY_INTERNAL = "executeQueryInternal";
	/**
	 * Any class name starting with this prefix skips the selector in perform and is judged only by
	 * patchForDB2.
	 */
	private static final String DB2_START_PACKAGE = "com.ibm.db2.jcc";

	/**
	 * 생성자
	 */
	public DbKindPointCut() {
		// The executor must exist before refresh, since refresh may already register classes that
		// later go through patchExecutor.
		super.patchExecutor = new PatchExecutor(this.getClass(), DbKindType.TYPE);
		this.refresh();
	}

	/**
	 * refresh() 함수 오버라이딩
	 */
	@Override
	public void refresh() {
		// A fresh selector drops every class added earlier, including DB2 classes registered
		// during patching, so a refresh with the reserved flag off leaves the selector empty.
		super.classSelector = new ClassSelector();

		if (ConfigCache.getBoolean("enable_reserved_sql_pointcut"))
			this.reserved();

		// Filter refresh comes last, after the selector is rebuilt.
		this.filter().refresh();
	}

	/**
	 * DB 종류별 적용 Point Cut 을 설정한다.
	 */
	private void reserved() {
		// Each call adds the seven execute names for the class and stores its RemoteCallTypeDef
		// kind.
		setClass("oracle.jdbc.driver.OracleStatement", RemoteCallTypeDef.ORACLE);
		setClass("oracle.jdbc.driver.OraclePreparedStatement", RemoteCallTypeDef.ORACLE);
		setClass("oracle.jdbc.driver.OracleCallableStatement", RemoteCallTypeDef.ORACLE);

		setClass("com.mysql.jdbc.Statement", RemoteCallTypeDef.MYSQL);
		setClass("com.mysql.jdbc.StatementImpl", RemoteCallTypeDef.MYSQL);
		setClass("com.mysql.jdbc.PreparedStatement", RemoteCallTypeDef.MYSQL);
		setClass("com.mysql.cj.jdbc.PreparedStatement", RemoteCallTypeDef.MYSQL);
		setClass("com.mysql.cj.jdbc.StatementImpl", RemoteCallTypeDef.MYSQL);
		setClass("com.mysql.cj.jdbc.ClientPreparedStatement", RemoteCallTypeDef.MYSQL);
		setClass("com.mysql.cj.jdbc.CallableStatement", RemoteCallTypeDef.MYSQL);
		
		setClass("org.mariadb.jdbc.MySQLStatement", RemoteCallTypeDef.MARIA);
		setClass("org.mariadb.jdbc.MariaDbStatement", RemoteCallTypeDef.MARIA);
		setClass("org.mariadb.jdbc.MySQLPreparedStatement", RemoteCallTypeDef.MARIA);
		setClass("org.mariadb.jdbc.AbstractMariaDbPrepareStatement", RemoteCallTypeDef.MARIA);
		setClass("org.mariadb.jdbc.AbstractPrepareStatement", RemoteCallTypeDef.MARIA);
		setClass("org.mariadb.jdbc.MariaDbClientPreparedStatement", RemoteCallTypeDef.MARIA);
		setClass("org.mariadb.jdbc.MariaDbServerPreparedStatement", RemoteCallTypeDef.MARIA);
		setClass("org.mariadb.jdbc.BasePrepareStatement", RemoteCallTypeDef.MARIA);
		setClass("org.mariadb.jdbc.MariaDbPreparedStatementClient", RemoteCallTypeDef.MARIA);
		setClass("org.mariadb.jdbc.MariaDbPreparedStatementServer", RemoteCallTypeDef.MARIA);
		setClass("org.mariadb.jdbc.MariaDbCallableStatement", RemoteCallTypeDef.MARIA);
		setClass("org.mariadb.jdbc.ClientSidePreparedStatement", RemoteCallTypeDef.MARIA);
		setClass("org.mariadb.jdbc.Statement", RemoteCallTypeDef.MARIA);
		setClass("org.mariadb.jdbc.ClientPreparedStatement", RemoteCallTypeDef.MARIA);
		setClass("org.mariadb.jdbc.BaseCallableStatement", RemoteCallTypeDef.MARIA);

		setClass("org.apache.derby.impl.jdbc.EmbedStatement", RemoteCallTypeDef.DERBY);
		setClass("org.apache.derby.impl.jdbc.EmbedPreparedStatement", RemoteCallTypeDef.DERBY);

		setClass("org.apache.derby.client.am.Statement", RemoteCallTypeDef.DERBY);
		setClass("org.apache.derby.client.am.PreparedStatement", RemoteCallTypeDef.DERBY);

		setClass("jdbc.GhostStatement", RemoteCallTypeDef.GHOST);
		setClass("jdbc.GhostPreparedStatement", RemoteCallTypeDef.GHOST);
		setClass("jdbc.GhostCallableStatement", RemoteCallTypeDef.GHOST);
		setClass("PreparedStatementMock", RemoteCallTypeDef.GHOST);
		setClass("test.CallableStatementMock", RemoteCallTypeDef.GHOST);

		setClass("org.postgresql.jdbc2.AbstractJdbc2Statement", RemoteCallTypeDef.POSTGRESQL);
		setClass("com.edb.jdbc2.AbstractJdbc2Statement", RemoteCallTypeDef.POSTGRESQL);
		setClass("com.edb.jdbc.PgStatement", RemoteCallTypeDef.POSTGRESQL);
		setClass("com.edb.jdbc.PgPreparedStatement", RemoteCallTypeDef.POSTGRESQL);
		setClass("com.edb.jdbc.PgCallableStatement", RemoteCallTypeDef.POSTGRESQL);
		setClass("org.postgresql.jdbc.PgStatement", RemoteCallTypeDef.POSTGRESQL);
		setClass("org.postgresql.jdbc.PgPreparedStatement", RemoteCallTypeDef.POSTGRESQL);
		setClass("org.postgresql.jdbc.PgCallableStatement", RemoteCallTypeDef.POSTGRESQL);

		setClass("net.sourceforge.jtds.jdbc.JtdsStatement", RemoteCallTypeDef.MSSQL);
		setClass("net.sourceforge.jtds.jdbc.JtdsPreparedStatement", RemoteCallTypeDef.MSSQL);
		setClass("com.microsoft.sqlserver.jdbc.SQLServerStatement", RemoteCallTypeDef.MSSQL);
		setClass("com.microsoft.sqlserver.jdbc.SQLServerPreparedStatement", RemoteCallTypeDef.MSSQL);

		// This flag is read only inside reserved, so it has effect only when
		// enable_reserved_sql_pointcut is also on.
		if (ConfigCache.getBoolean("enable_coldfusion_sql_pointcut")) {
			setClass("macromedia.jdbc.sqlserverbase.dde7", RemoteCallTypeDef.MSSQL);
			setClass("macromedia.jdbc.sqlserverbase.ddd2", RemoteCallTypeDef.MSSQL);
			setClass("macromedia.jdbc.sqlserverbase.ddea", RemoteCallTypeDef.MSSQL);
		}

		setClass("cubrid.jdbc.driver.CUBRIDStatement", RemoteCallTypeDef.CUBRID);
		setClass("cubrid.jdbc.driver.CUBRIDPreparedStatement", RemoteCallTypeDef.CUBRID);

		// DB2관련
		setClass("com.ibm.db2.jcc.a.lg", RemoteCallTypeDef.DB2);
		// Every name in this group starts with DB2_START_PACKAGE, so in perform these classes go
		// to patchForDB2 rather than to the selector; here they still get their DB2 kind through
		// putDBCallType.
		setClass("com.ibm.db2.jcc.a.mg", RemoteCallTypeDef.DB2);
		setClass("com.ibm.db2.jcc.b.qh", RemoteCallTypeDef.DB2);
		setClass("com.ibm.db2.jcc.b.gd", RemoteCallTypeDef.DB2);
		setClass("com.ibm.db2.jcc.b.rh", RemoteCallTypeDef.DB2);
		setClass("com.ibm.db2.jcc.c.sh", RemoteCallTypeDef.DB2);
		setClass("com.ibm.db2.jcc.c.gd", RemoteCallTypeDef.DB2);
		setClass("com.ibm.db2.jcc.c.th", RemoteCallTypeDef.DB2);
		setClass("com.ibm.db2.jcc.b.tk", RemoteCallTypeDef.DB2);
		setClass("com.ibm.db2.jcc.b.uk", RemoteCallTypeDef.DB2);

		setClass("com.ibm.db2.jcc.am.bf", RemoteCallTypeDef.DB2);
		setClass("com.ibm.db2.jcc.am.ef", RemoteCallTypeDef.DB2);
		setClass("com.ibm.db2.jcc.am.lf", RemoteCallTypeDef.DB2);
		setClass("com.ibm.db2.jcc.am.lm", RemoteCallTypeDef.DB2);
		setClass("com.ibm.db2.jcc.am.mm", RemoteCallTypeDef.DB2);
		setClass("com.ibm.db2.jcc.am.mf", RemoteCallTypeDef.DB2);
		setClass("com.ibm.db2.jcc.am.jf", RemoteCallTypeDef.DB2);
		setClass("com.ibm.db2.jcc.am.jo", RemoteCallTypeDef.DB2);
		setClass("com.ibm.db2.jcc.am.ff", RemoteCallTypeDef.DB2);
		setClass("com.ibm.db2.jcc.am.um", RemoteCallTypeDef.DB2);
		setClass("com.ibm.db2.jcc.am.gn", RemoteCallTypeDef.DB2);
		setClass("com.ibm.db2.jcc.am.ho", RemoteCallTypeDef.DB2);
		setClass("com.ibm.db2.jcc.am.hn", RemoteCallTypeDef.DB2);
		setClass("com.ibm.db2.jcc.am.io", RemoteCallTypeDef.DB2);
		setClass("com.ibm.db2.jcc.am.oo", RemoteCallTypeDef.DB2);
		setClass("com.ibm.db2.jcc.am.po", RemoteCallTypeDef.DB2);
		setClass("com.ibm.db2.jcc.am.tm", RemoteCallTypeDef.DB2);
		setClass("com.ibm.db2.jcc.am.CallableStatement", RemoteCallTypeDef.DB2);
		setClass("com.ibm.db2.jcc.sqlj.g", RemoteCallTypeDef.DB2);
		setClass("com.ibm.db2.jcc.sqlj.m", RemoteCallTypeDef.DB2);

		setClass("com.ibm.db2.jcc.DB2Statement", RemoteCallTypeDef.DB2);
		setClass("com.ibm.db2.jcc.DB2PreparedStatement", RemoteCallTypeDef.DB2);
		setClass("com.ibm.db2.jcc.DB2CallableStatement", RemoteCallTypeDef.DB2);
		setClass("com.ibm.db2.jcc.DB2ResultSet", RemoteCallTypeDef.DB2);
		// This name lacks the DB2 prefix, so unlike the entries above it is patched through the
		// normal selector path in perform.
		setClass("sqlj.runtime.profile.RTStatement", RemoteCallTypeDef.DB2);

		// The bare prefix is registered like a class name, putting it in the selector and the kind
		// map.
		setClass(DB2_START_PACKAGE, RemoteCallTypeDef.DB2);
		
		// INDEP
		setClass("indep.jdbc.core.JdbcStatement", RemoteCallTypeDef.GOLDILOCKS);
		setClass("indep.jdbc.core.JdbcPreparedStatement", RemoteCallTypeDef.GOLDILOCKS);
		setClass("indep.jdbc.core.JdbcCallableStatement", RemoteCallTypeDef.GOLDILOCKS);

	    // TIBERO
		setClass("com.tmax.tibero.jdbc.TbStatement", RemoteCallTypeDef.TIBERO);
		setClass("com.tmax.tibero.jdbc.TbPreparedStatement", RemoteCallTypeDef.TIBERO);
		setClass("com.tmax.tibero.jdbc.TbCallableStatement", RemoteCallTypeDef.TIBERO);
		setClass("com.tmax.tibero.jdbc.driver.TbStatement", RemoteCallTypeDef.TIBERO);
		setClass("com.tmax.tibero.jdbc.driver.TbPreparedStatement", RemoteCallTypeDef.TIBERO);
		setClass("com.tmax.tibero.jdbc.driver.TbPreparedStatementImpl", RemoteCallTypeDef.TIBERO);
	    setClass("com.tmax.tibero.jdbc.driver.TbCallableStatementImpl", RemoteCallTypeDef.TIBERO);
	}/*

		DB 종류를 설정한다.

		@param className 클래스명
		@param type DB 종류
	*/
	private void setClass(String className, byte  type) {
		// Methods are added by name alone, with no descriptor, unlike the descriptor strings
		// DeployWarPointCut adds.
		super.classSelector.add(className, EXECUTE);
		super.classSelector.add(className, EXECUTE_BATCH);
		super.classSelector.add(className, EXECUTE_QUERY);
		super.classSelector.add(className, EXECUTE_UPDATE);
		super.classSelector.add(className, EXECUTE_LARGE_UPDATE);
		super.classSelector.add(className, EXECUTE_LARGE_BATCH);
		super.classSelector.add(className, EXECUTE_QUERY_INTERNAL);
		// The kind is recorded after the selector entries, for the same class name.
		AsmCommon.putDBCallType(className, type);
	}

	/**
	 * methodName이 수집대상인지 여부 리턴
	 * 
	 * @param methodName
	 * @return
	 */
	private boolean isExecuteMethod(String methodName) {
		// Checks the same seven names that setClass registers, as a plain string comparison on the
		// bare method name.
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

		// Example: com.ibm.db2.jcc.am.CallableStatement starts with the prefix and goes to
		// patchForDB2, while oracle.jdbc.driver.OracleStatement falls through to getSelector.
		if(clazz.getClassName().startsWith(DB2_START_PACKAGE)){
			return patchForDB2(clazz);
		}
		
		// A null selector means the class was never registered, so nothing is patched.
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
		// Only the interface names the wrapper reports are checked; an interface reached through a
		// superclass is not looked up here.
		StringSet interfaceSet = StringSet.createStringSet(clazz.getInterfaceNames());
		// With no interfaces the class cannot match either test below, so it returns early.
		if (interfaceSet.isEmpty()) {
			return false;
		}

		// The first branch patches any class under the prefix that names one of these four
		// interfaces; the second needs both the sqlj sub-prefix and RTStatement.
		if (interfaceSet.contains("com.ibm.db2.jcc.DB2Statement")
				|| interfaceSet.contains("com.ibm.db2.jcc.DB2PreparedStatement")
				|| interfaceSet.contains("com.ibm.db2.jcc.DB2CallableStatement")
				|| interfaceSet.contains("com.ibm.db2.jcc.DB2ResultSet")) {
			return patch(clazz);

		} else if(clazz.getClassName().startsWith("com.ibm.db2.jcc.sqlj") && interfaceSet.contains("sqlj.runtime.profile.RTStatement")){
			// A class in the sqlj sub-package that also names one of the four interfaces above was
			// already taken by the first branch.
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
		// No selector is passed, so the callback alone picks methods by validation and execute
		// name.
		return super.patchExecutor.patch(clazz, null, (m, c, s) -> {
			// Validation runs first, so a method it rejects is skipped even when its name is an
			// execute name.
			if (PointCutValidator.validation(c.getClassName(), m)) {
				// patch 할 method 일경우만 체크
				if (this.isExecuteMethod(m.mn.name)) {
					// Runs once per matching method, so a class with several execute methods is
					// registered again each time; this adds the class to the selector and stores
					// its DB2 kind.
					setClass(c.getClassName(), RemoteCallTypeDef.DB2);
					return true;
				}
			}
			return false;
		});
	}
}
