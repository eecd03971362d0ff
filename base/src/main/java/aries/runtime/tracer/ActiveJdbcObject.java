package aries.runtime.tracer;

import aries.base.sql.JdbcSqlParam;
import aries.lang.profile.BoundParameter;
import aries.lang.profile.InlineParameter;

/**
 * The JDBC state of a transaction: the SQL running now and the totals of the SQL executed and rows fetched.
 */
public final class ActiveJdbcObject {

	/** the SQL and parameters of the last prepared statement when they can't be kept on the statement */
	public JdbcSqlParam pstmt = null;

	/** running SQL */
	public String sql = null;
	public int sqlHash = 0;
	public int sqlStartTime = 0;
	public long dbSessionId = -1;
	public InlineParameter[] inlineParameters = null;
	public BoundParameter[] boundParameters = null;
	public String runningDataSourceName = "";
	public String runningConnectionName = "";
	public int runningSherpaOracleSequence = -1;
	public String runningSherpaOracleInstanceName = "";
	public String guidOrNull = null;

	/** totals of the transaction */
	public int sqlCount = 0;
	public int sqlTime = 0;
	public int fetchCount = 0;
	public int fetchTime = 0;

	/** the same SQL executed in a row (enable_repeat_sql_summary) */
	public int beforeSqlHash = 0;
	public int repeatSqlCount = 0;
	public int repeatSqlTime = 0;
}
