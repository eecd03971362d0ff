/*
 * Instruments JDBC statement and result-set calls so each traced SQL execution becomes a PiSql
 * entry in the current ActiveObject's profile, alongside fetch records, leak checks and optional
 * auto-close. prepare stores the SQL text in a JdbcSqlParam, either injected into a field of the
 * statement or kept on activeObject.jdbc.pstmt. start then builds, hashes, parses and pushes a
 * PiSql and returns it as a handle; the caller must pass that handle back to end, which measures
 * elapsed time, reports errors and pops it. Per-statement state such as the SQL hash, session id
 * and data-source name lives in activeObject.jdbc between start and end and is reset by
 * initializeStatusForSql. rsOpen attaches a JdbcResultSet to the driver's result set, rsNext
 * counts rows on it, and the end of rows or rsClose turns that count into a PiSqlFetch.
 */
package aries.runtime.tracer.impl;

import aries.base.ClassFileVersion;
import aries.base.ErrorSender;
import aries.base.JavaVersion;
import aries.base.ThreadStack;
import aries.base.config.Config;
import aries.base.log.Logger;
import aries.base.profile.ProfileSQLStatement;
import aries.base.profile.ProfileTopology;
import aries.base.sql.ActiveConnectionTrace;
import aries.base.sql.ConnectionObject;
import aries.base.sql.ConnectionTrace;
import aries.base.sql.JdbcResultSet;
import aries.base.sql.JdbcSqlParam;
import aries.base.sql.LeakCheckObject;
import aries.base.statistic.StatisticProcessor;
import aries.base.tracer.AgentText;
import aries.base.util.ClassUtility;
import aries.core.ActiveServiceStatusCodeDef;
import aries.core.RemoteCallTypeDef;
import aries.enums.IncomingOutgoing;
import aries.lang.profile.BoundParameter;
import aries.lang.profile.InlineParameter;
import aries.lang.profile.IpPort;
import aries.lang.profile.OutgoingRemoteCallInfoStatus;
import aries.lang.profile.PiDbMessage;
import aries.lang.profile.PiSql;
import aries.lang.profile.PiSqlFetch;
import aries.lang.profile.PiTopology;
import aries.runtime.StrictAssociateConfigValue;
import aries.runtime.recorder.db.ConnectionCounter;
import aries.runtime.recorder.error.ObjectErrors;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectErrorRaiser;
import aries.runtime.tracer.ProfileUtil;
import aries.runtime.tracer.adapter.ProfileAdapter;
import aries.runtime.tracer.loupeon.LoupeonDb2Connector;
import aries.runtime.tracer.loupeon.LoupeonOracleConnector;
import aries.runtime.tracer.sherpa.SherpaConnector;
import aries.runtime.tracer.sherpa.SherpaMssqlConnector;
import aries.runtime.tracer.sherpa.SherpaOracleConnector;
import aries.runtime.tracer.sherpa.SherpaTiberoConnector;
import aries.runtime.tracer.sql.SQL;
import aries.runtime.tracer.sql.SQLParser;
import aries.runtime.util.RuntimeConstants;
import aries.util.HashUtil;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Every hook first checks isIgnoreJdbcTrace or the active object and returns quietly when there is
 * nothing to trace. Agent failures are logged or routed to ActiveObjectErrorRaiser instead of
 * reaching the JDBC caller; the exception is rsNext(ResultSet), which rethrows the driver's
 * SQLException.
 */
@SuppressWarnings({ "PMD.CyclomaticComplexity", "PMD.ImmutableField" })
public class ProfileSQLStatementImpl extends ProfileSQLSuper implements ProfileSQLStatement {
	// Prefix matched with startsWith against the runtime class name of the statement to decide
	// whether the two DB2 trace hooks run.
	private static final String DB2_START_PACKAGE = "com.ibm.db2.jcc";
	// Caches, per statement class, the reflected "_j5_jf_param_" field so the reflection lookup
	// runs once per class. ConcurrentHashMap rejects null values, so when the lookup yields null
	// the put throws, and the catch in setField then switches the instance to the active-object
	// holder.
	private final ConcurrentMap<Class<?>, Field> prepareSqlField = new ConcurrentHashMap<Class<?>, Field>();
	// Set after the first unknown or unparsable SQL has been logged, so debugUnknownSql writes its
	// diagnostics only once per instance.
	@SuppressWarnings("PMD.AvoidUsingVolatile")
	private final AtomicBoolean unknownSqlLoggingStatus = new AtomicBoolean(false);
	// Starts true and turns false for good once field injection throws in setField; after that,
	// prepare keeps a fresh holder on the active object instead.
	private boolean isSqlHolder = true;
	private SherpaConnector sherpaConnector;
	// May be null; afterStart checks it together with Config.enable_loupeon_oracle before calling
	// it.
	private LoupeonOracleConnector loupeonConnector;
	// May be null; afterStart checks it together with Config.enable_loupeon_db2 before calling it.
	private LoupeonDb2Connector loupeonDb2Connector;

	// Leaves all connectors null.
	public ProfileSQLStatementImpl() {
	}

	public ProfileSQLStatementImpl(SherpaOracleConnector oracleConnector, SherpaTiberoConnector tiberoConnector,
			SherpaMssqlConnector mssqlConnector, LoupeonOracleConnector loupeonConnector,
			LoupeonDb2Connector loupeonDb2Connector) {
		// Merges the three per-database connectors into the single object that beforeStart and the
		// end-side helpers call.
		this.sherpaConnector = SherpaConnector.build(oracleConnector, tiberoConnector, mssqlConnector);
		this.loupeonConnector = loupeonConnector;
		this.loupeonDb2Connector = loupeonDb2Connector;
	}

	// Records the SQL text on the caller-held handle so a later start(stmt, executeMethod,
	// parameter) can read it back; a non-null parameter must be a JdbcSqlParam.
	@Override
	public void setSql(Object stmt, Object parameter, String sql) {
		if (parameter != null) {
			((JdbcSqlParam) parameter).setSql(sql);
		}
	}

	@Override
	public void setKind(byte type) {
		// Outside topology mode no outgoing kind is recorded.
		if (Config.topology_mode == false) {
			return;
		}

		if (isIgnoreJdbcTrace()) {
			return;
		}

		final ActiveObject activeObject = activeObjectMeter.getOrNull();
		if (activeObject != null) {
			ProfileTopology.put(activeObject.thread, IncomingOutgoing.SQLOUTGOING, type);
		}
	}

	// Returns null when there is no active object, tracing is switched off for it, or a traced SQL
	// is already executing. The last check stops a start reached while another statement is still
	// in progress from opening a second profile before end resets the status.
	private ActiveObject getActiveObjectAndCheckStatus() {
		final ActiveObject activeObject = activeObjectMeter.getOrNull();
		if (activeObject == null || activeObject.activeTraceOff) {
			// do not trace on this tx
			return null;
		}

		if (activeObject.activeServiceStatusCode == ActiveServiceStatusCodeDef.SQL_EXECUTING) {
			return null;
		}

		return activeObject;
	}

	@SuppressWarnings("PMD.CollapsibleIfStatements")
	private ConnectionObject getConnectionObjectOrNull(Object stmt) {
		Connection connection = null;
		try {
			connection = ((Statement) stmt).getConnection();

			if (connection == null) {
				return null;
			}

			// connection hash code reported through nativeSQL, if any
			java.lang.String hashCodeString = connection.nativeSQL("ARIES_CONNECTION_HASHCODE");

			// A null result gives 0 and falls through to the connection's own hashCode.
			int hashCode = (hashCodeString == null) ? 0 : hashCodeString.hashCode();

			if (hashCode == 0 || hashCode == RuntimeConstants.ARIES_CONNECTION_HASHCODE) {
				return (ConnectionObject) ConnectionTrace.get(connection.hashCode());
			}

			// A non-numeric string makes parseInt throw NumberFormatException, which the generic
			// catch below logs before the method returns null.
			return (ConnectionObject) ConnectionTrace.get(Integer.parseInt(hashCodeString));
		} catch (UnsupportedOperationException e) {
			Logger.info("B010", String.format("%s(%s):%s", "ARIES_CONNECTION_HASHCODE", ((connection != null) ? connection.getClass() : stmt.getClass()), e));
			// Switches connection tracing off globally, so setConnectionName skips this lookup on
			// every later statement.
			ConnectionTrace.setEnabled(false);
		} catch (SQLException e) {
			// some drivers wrap UnsupportedOperationException in SQLException
			String message = e.getMessage();
			// Only the message text shows the wrapped case, so it is matched by substring; other
			// SQLExceptions are only logged at debug level.
			if (message != null && message.contains("UnsupportedOperationException")) {
				Logger.info("B010", String.format("%s(%s):%s", "ARIES_CONNECTION_HASHCODE", ((connection != null) ? connection.getClass() : stmt.getClass()), e));
				ConnectionTrace.setEnabled(false);
			}
			Logger.debug("B010", e);
		} catch (Exception e) {
			Logger.debug("B010", e);
		}
		return null;
	}

	@SuppressWarnings("PMD.CollapsibleIfStatements")
	private void setConnectionName(Object stmt, ActiveObject activeObject) {
		if (ConnectionTrace.enabled() && stmt instanceof Statement) {
			final ConnectionObject connectionObject = getConnectionObjectOrNull(stmt);
			if (connectionObject != null) {
				activeObject.jdbc.runningDataSourceName = connectionObject.dbName;
				activeObject.jdbc.dbSessionId = connectionObject.dbSessionId;
			} else {
				tryToSetRunningConnectionName(stmt, activeObject);
			}
		}
	}

	private void tryToSetRunningConnectionName(Object stmt, ActiveObject activeObject) {
		try {
			Connection connection = ((Statement) stmt).getConnection();
			if (connection != null) {
				// The name is derived from the driver's connection class name, not from the
				// connection's contents.
				activeObject.jdbc.runningConnectionName = ConnectionCounter.convertClassNameToDatabaseName(connection.getClass().getName());
			}
		} catch (Exception e) {
			Logger.debug("B010", e);
		}
	}

	// Prefers SQL and bound parameters from the handle the caller supplied. When that handle holds
	// no SQL, it falls back to the holder that prepare left on the active object.
	private String getSql(PiSql profileSQL, Object parameter, ActiveObject activeObject) {
		String sql = null;
		if (parameter != null) {
			sql = ((JdbcSqlParam) parameter).getSql();
			profileSQL.boundParameters = ((JdbcSqlParam) parameter).getBoundParameter();
		}
		if (sql == null) {
			sql = getSql(profileSQL, sql, activeObject);
		}
		return sql;
	}

	// Reads the SQL and bound parameters that prepare stored in activeObject.jdbc.pstmt; without a
	// stored holder it returns the sql argument unchanged.
	private String getSql(PiSql profileSQL, String sql, ActiveObject activeObject) {
		if (activeObject.jdbc.pstmt != null) {
			sql = activeObject.jdbc.pstmt.getSql();
			profileSQL.boundParameters = activeObject.jdbc.pstmt.getBoundParameter();
		}
		return sql;
	}

	// Shared body of both start overloads. The return value is the handle later passed to end as
	// stat: null means nothing was pushed, and a PiSql means end must measure and pop it. When
	// something throws after beforeStart, the partially built PiSql is still pushed and returned,
	// so end's pop stays balanced.
	private Object start0(Object stmt, byte executeMethod, String sql, Object parameter, boolean useBoundParameter) {
		// Registered before any early return, because end always calls
		// ActiveConnectionTrace.release in its finally block.
		ActiveConnectionTrace.put(stmt);

		if (isIgnoreJdbcTrace()) {
			return null;
		}

		final ActiveObject activeObject = getActiveObjectAndCheckStatus();
		// checkAllProfileMaxSize stops a new SQL profile once the transaction's profile limits are
		// reached.
		if (activeObject == null || activeObject.checkAllProfileMaxSize()) {
			return null;
		}

		PiSql profileSQL = null;
		try {
			profileSQL = beforeStart(stmt, executeMethod, activeObject);
			// The string overload called with null SQL falls back to the SQL that prepare kept on
			// the active object.
			if (useBoundParameter == false && sql == null && parameter == null) {
				sql = getSql(profileSQL, sql, activeObject);
			}
			return afterStart(stmt, activeObject, profileSQL, (useBoundParameter) ? getSql(profileSQL, parameter, activeObject) : sql, useBoundParameter);
		} catch (Throwable throwable) {
			whenOccurThrowable(activeObject, profileSQL, throwable);
			return profileSQL;
		}
	}

	@Override
	public Object start(Object stmt, byte executeMethod, Object parameter) {
		return start0(stmt, executeMethod, null, parameter, true);
	}

	@Override
	public Object start(Object stmt, byte executeMethod, String sql) {
		return start0(stmt, executeMethod, sql, null, false);
	}

	// Pushes the profile only when one was created, so that end, which pops whatever PiSql it
	// receives, finds it on the stack.
	private void whenOccurThrowable(ActiveObject activeObject, PiSql profileSQL, Throwable throwable) {
		if (activeObject != null && profileSQL != null) {
			activeObject.pushProfile(profileSQL);
		}
		ActiveObjectErrorRaiser.whenOccurThrowable(throwable);
	}

	// Creates the PiSql with start offsets, fills in the connection identity, registers an
	// outgoing SQL topology entry of kind UNKNOWN_SQL_DATABASE and marks the transaction
	// SQL_EXECUTING. The SQL_EXECUTING status is what getActiveObjectAndCheckStatus uses to refuse
	// nested starts.
	private PiSql beforeStart(Object stmt, byte executeMethod, ActiveObject activeObject) {
		final PiSql profileSql = createProfileSql(activeObject, stmt, executeMethod);

		sherpaConnector.enableSherpaOracle(stmt, activeObject, profileSql);

		// The connection lookup through setConnectionName runs only on Java runtimes older than 8.
		if (JavaVersion.isLessThan(ClassFileVersion.JAVA_V8)) {
			setConnectionName(stmt, activeObject);
		}

		setDataSourceOrConnectionName(activeObject, profileSql);
		// Copied after setConnectionName so a session id found there reaches the profile.
		profileSql.dbSessionId = activeObject.jdbc.dbSessionId;

		profileSql.dbConnectionHashOrN1 = getConnectionHashOrN1(stmt);

		ProfileTopology.put(activeObject.thread, IncomingOutgoing.SQLOUTGOING, RemoteCallTypeDef.UNKNOWN_SQL_DATABASE);
		updateStatus(activeObject, ActiveServiceStatusCodeDef.SQL_EXECUTING);
		return profileSql;
	}

	// Returns -1 when the statement has no connection or the call throws.
	private int getConnectionHashOrN1(Object stmt) {
		try {
			Connection connection = ((Statement) stmt).getConnection();
			return (connection == null) ? -1 : connection.hashCode();
		} catch (Exception e) {
			Logger.debug("B010", e);
			return -1;
		}
	}

	// The statement is kept on the PiSql only when the Tibero or MSSQL connector is enabled,
	// because end hands profileSql.stmt to those connectors.
	private PiSql createProfileSql(ActiveObject activeObject, Object stmt, byte executeMethod) {
		return new PiSql((Config.enable_sherpa_tibero || Config.enable_sherpa_mssql ? stmt : null), ProfileUtil.calculateStartTime(activeObject.startTime), ProfileUtil.calculateProfileDBCpuTime(activeObject.startCpu), executeMethod);
	}

	private void updateStatus(ActiveObject activeObject, int status) {
		activeObject.activeServiceStatusCode = status;
	}

	private void setDataSourceOrConnectionName(ActiveObject activeObject, PiSql profileSql) {
		final String dataSourceOrConnectionName = getDataSourceOrConnectionName(activeObject);
		// The name is stored as a hash, and its text is registered once per hash.
		profileSql.dataSourceOrConnectionNameHashOrN1 = HashUtil.hash(dataSourceOrConnectionName);
		AgentText.addDBConnectionNameIfAbsent(profileSql.dataSourceOrConnectionNameHashOrN1, dataSourceOrConnectionName);
	}

	private String getDataSourceOrConnectionName(ActiveObject activeObject) {
		// The data-source name wins unless it is empty; initializeStatusForSql resets it to ""
		// after every statement.
		if (activeObject.jdbc.runningDataSourceName.isEmpty()) {
			return activeObject.jdbc.runningConnectionName;
		}
		return activeObject.jdbc.runningDataSourceName;
	}

	// When the hash is on the ignore list, sqlHash is still set so that rsOpen and endFetch, which
	// run the same check on activeObject.jdbc.sqlHash, skip this statement's result sets too.
	private boolean ignoreSql(ActiveObject activeObject, int hash) {
		if (StrictAssociateConfigValue.ignoreProfileSql(hash)) {
			activeObject.jdbc.sqlHash = hash;
			return true;
		}
		return false;
	}

	// Resets the repeat counters whenever the parsed hash changes, first emitting a summary if the
	// previous SQL ran more than Config.repeat_sql_summary_count times. Example with the limit at
	// 3: SQL A runs 5 times, and end raises repeatSqlCount to 5. When SQL B starts, 5 > 3, so a
	// REPEAT_SQL line with A's count and summed time is added. Had A run 3 times, 3 > 3 would be
	// false and nothing would be added.
	private void enableRepeatSqlSummary(ActiveObject activeObject, int hash) {
		if (Config.enable_repeat_sql_summary == false) {
			return;
		}

		if (activeObject.jdbc.beforeSqlHash == hash) {
			return;
		}

		if (activeObject.jdbc.repeatSqlCount > Config.repeat_sql_summary_count) {
			ProfileUtil.addProfile("REPEAT_SQL : total count = " + activeObject.jdbc.repeatSqlCount + ", total time = " + activeObject.jdbc.repeatSqlTime + " (" + activeObject.jdbc.beforeSqlHash + ")");
		}

		activeObject.jdbc.beforeSqlHash = hash;
		activeObject.jdbc.repeatSqlCount = 0;
		activeObject.jdbc.repeatSqlTime = 0;
	}

	// Names the SQL, applies the ignore lists and stores the parameters. It returns null, so end
	// pops nothing, when the SQL is ignored or its key ends up -1, which is the hash
	// debugUnknownSql treats as unknown or unparsed SQL.
	private PiSql afterStart(Object stmt, ActiveObject activeObject, PiSql profileSql, String sql, boolean useBoundParameter) {
		profileSql.key = HashUtil.hash(sql);

		if (sql == null) {
			if (ignoreSql(activeObject, profileSql.key)) {
				return null;
			}

			// Without any SQL text the profile is still recorded, under the literal "Unknown SQL".
			activeObject.jdbc.sql = "Unknown SQL";
			AgentText.addSql(profileSql.key, activeObject.jdbc.sql);

			debugUnknownSql(profileSql.key == -1, useBoundParameter, null);
		} else {
			// Parsed from the configured re-encoding of the text, with the raw hash passed along.
			final SQL sqlObject = SQLParser.parse(profileSql.key, encoding(sql));

			// Both the raw hash and the parsed hash are tested, so either form can be placed on
			// the ignore list.
			if (ignoreSql(activeObject, sqlObject.hash)) {
				return null;
			}

			if (ignoreSql(activeObject, sqlObject.parsedSqlHash)) {
				return null;
			}

			enableRepeatSqlSummary(activeObject, sqlObject.parsedSqlHash);

			// From here on the key is the parsed hash, so executions that parse to the same text
			// share one registered SQL text.
			profileSql.key = sqlObject.parsedSqlHash;
			AgentText.addSql(profileSql.key, sqlObject.parsedSql);

			profileSql.inlineParameters = sqlObject.getInlineParameter();

			if (Config.enable_parse_sql_with_key) {
				// When enabled, bound parameters are re-indexed by their colon-named keys in the
				// parsed SQL before adjustBoundParameter runs.
				profileSql.boundParameters = SQLParser.setBoundParameterIndexByColonKey(sqlObject.parsedSql, profileSql.boundParameters);
			}

			sqlObject.adjustBoundParameter(profileSql.boundParameters);

			activeObject.jdbc.sql = sqlObject.parsedSql;
			debugUnknownSql(profileSql.key == -1, useBoundParameter, sqlObject.parsedSql);
		}

		if (profileSql.key == -1) {
			// Undoes the topology entry and status that beforeStart set, because no profile will
			// be pushed for end to close.
			ProfileTopology.remove(activeObject.thread, IncomingOutgoing.SQLOUTGOING);
			initializeStatusForSql(activeObject);
			return null;
		}

		activeObject.jdbc.sqlHash = profileSql.key;
		activeObject.jdbc.sqlStartTime = profileSql.stime;
		collectSqlInlineParameter(activeObject, profileSql);
		collectSqlBoundParameter(activeObject, profileSql);
		activeObject.sqlOutgoingType = IncomingOutgoing.SQLOUTGOING;

		enableDB2AdditionalTrace(stmt, activeObject);
		enableDB2ForExem(stmt, activeObject);

		// Only the first execution in a repeat run (counter reset to 0) is pushed; afterEnd pops
		// only when the counter reaches 1, so pushes and pops stay paired.
		if (activeObject.jdbc.repeatSqlCount == 0) {
			activeObject.pushProfile(profileSql);
		}

		// Both connector blocks copy their results from the same activeObject.jdbc fields, so when
		// both are enabled the DB2 connector's values are the ones left on the profile.
		if (Config.enable_loupeon_oracle && loupeonConnector != null) {
			loupeonConnector.invoke(stmt, activeObject, profileSql.idx);
			profileSql.guidOrNull = activeObject.jdbc.guidOrNull;
			profileSql.sqlSequence = activeObject.jdbc.runningSherpaOracleSequence;
			profileSql.dbInstanceName = activeObject.jdbc.runningSherpaOracleInstanceName;
		}

		if (Config.enable_loupeon_db2 && loupeonDb2Connector != null) {
			loupeonDb2Connector.invoke(stmt, activeObject, profileSql.idx);
			profileSql.guidOrNull = activeObject.jdbc.guidOrNull;
			profileSql.sqlSequence = activeObject.jdbc.runningSherpaOracleSequence;
			profileSql.dbInstanceName = activeObject.jdbc.runningSherpaOracleInstanceName;
		}

		return profileSql;
	}

	// When collection is off the profile gets an empty array; when it is on the parameters are
	// also exposed on activeObject.jdbc until initializeStatusForSql clears them.
	private void collectSqlInlineParameter(ActiveObject activeObject, PiSql profileSql) {
		if (Config.collect_sql_inline_parameter) {
			activeObject.jdbc.inlineParameters = profileSql.inlineParameters;
		} else {
			profileSql.inlineParameters = new InlineParameter[0];
		}
	}

	// Same rule as the inline parameters, applied to bound parameters.
	private void collectSqlBoundParameter(ActiveObject activeObject, PiSql profileSql) {
		if (Config.collect_sql_bound_parameter) {
			activeObject.jdbc.boundParameters = profileSql.boundParameters;
		} else {
			profileSql.boundParameters = new BoundParameter[0];
		}
	}

	// Null and the UTF-8 setting pass through unchanged. Otherwise the text is converted to bytes
	// in Config.sql_query_encoding and decoded back with the platform default charset; an unknown
	// encoding name is logged and the original text is returned.
	private String encoding(String value) {
		if ((value == null) || "UTF-8".equals(Config.sql_query_encoding)) {
			return value;
		}
		try {
			return new String(value.getBytes(Config.sql_query_encoding));
		} catch (UnsupportedEncodingException e) {
			Logger.info("I001", e.getMessage());
		}

		return value;
	}

	@SuppressWarnings("PMD")
	private void debugUnknownSql(boolean isUnknownOrParseError, boolean useBoundParameter, String sql) {
		if (isUnknownOrParseError == false) {
			return;
		}
		if (unknownSqlLoggingStatus.get()) {
			return;
		}

		Logger.debug("I040", "use bound parameter : " + useBoundParameter);
		Logger.debug("I040", (sql == null) ? "Unknown SQL" : ("Parsed SQL = " + sql));
		Logger.debug("I040", ThreadStack.getStackTraceToString(Thread.currentThread(), 8));
		unknownSqlLoggingStatus.set(true);
	}

	/** only DB2. */
	private void enableDB2AdditionalTrace(Object stmt, ActiveObject activeObject) {
		try {
			// Failures inside DB2Trace.setInfo are logged and swallowed rather than propagated to
			// the caller.
			if (Config.enable_db2_additional_trace && stmt.getClass().getName().startsWith(DB2_START_PACKAGE)) {
				DB2Trace.setInfo((Statement) stmt, activeObject);
			}
		} catch (Exception e) {
			Logger.info("B010", e);
		}
	}

	/** only DB2, for exem service. */
	private void enableDB2ForExem(Object stmt, ActiveObject activeObject) {
		try {
			// Same package check and error handling as enableDB2AdditionalTrace, for ExemDB2Trace.
			if (Config.enable_db2_for_exem && stmt.getClass().getName().startsWith(DB2_START_PACKAGE)) {
				ExemDB2Trace.setInfo((Statement) stmt, activeObject);
			}
		} catch (Exception e) {
			Logger.info("B010", e);
		}
	}

	@Override
	public void end(Object stat, Throwable throwable) {
		end(stat, -1, throwable);
	}

	@Override
	public void end(Object stat, long dbSessionId, Throwable throwable) {
		try {
			// in end0, there are several return points.
			end0(stat, dbSessionId, throwable);
		} finally {
			ActiveConnectionTrace.release();
		}
	}

	// Closes the profile opened by start: it marks SQL_EXECUTED, measures the handle, lets the
	// Tibero and MSSQL connectors run, reports any throwable as event or profile, and adds to the
	// SQL totals. afterEnd in the finally block resets per-statement state and pops the profile
	// even when an earlier step fails.
	public void end0(Object stat, long dbSessionId, Throwable throwable) {
		if (stat == null) {
			return;
		}

		final ActiveObject activeObject = activeObjectMeter.getOrNull();
		if (activeObject == null) {
			return;
		}

		PiSql profileSql = null;
		try {
			updateStatus(activeObject, ActiveServiceStatusCodeDef.SQL_EXECUTED);
			profileSql = measureProfileOrNull(activeObject, stat, dbSessionId, throwable);

			enableSherpaTibero(activeObject, profileSql);
			enableSherpaMssql(activeObject, profileSql);

			ActiveObjectErrorRaiser.raiseEventOrProfileWhenOccurThrowable(activeObject, throwable, (short) 1020, catchExceptionOrNull(throwable), Config.enable_sql_exception_event);
			accumulateSqlCountAndTime(activeObject, profileSql);
		} catch (Exception e) {
			ActiveObjectErrorRaiser.whenOccurThrowable(e);
		} finally {
			afterEnd(activeObject, profileSql, throwable);
		}
	}

	private void enableSherpaTibero(ActiveObject activeObject, PiSql profileSql) {
		// Runs only for executions with no throwable (errTextKey 0) whose elapsed time reaches
		// Config.sql_elapsed_time_for_sherpa.
		if (profileSql != null && profileSql.errTextKey == 0 && profileSql.time >= Config.sql_elapsed_time_for_sherpa) {
			sherpaConnector.enableSherpaTibero(profileSql.stmt, activeObject, profileSql);
		}
	}

	private void enableSherpaMssql(ActiveObject activeObject, PiSql profileSql) {
		// Same gate as the Tibero connector.
		if (profileSql != null && profileSql.errTextKey == 0 && profileSql.time >= Config.sql_elapsed_time_for_sherpa) {
			sherpaConnector.enableSherpaMssql(profileSql.stmt, activeObject, profileSql);
		}
	}

	private void accumulateSqlCountAndTime(ActiveObject activeObject, PiSql profileSql) {
		// The count grows even when stat was not a PiSql, but then no time is added.
		activeObject.jdbc.sqlCount++;
		activeObject.jdbc.sqlTime += (profileSql != null) ? profileSql.time : 0;
		if (Config.enable_repeat_sql_summary) {
			activeObject.jdbc.repeatSqlCount++;
			activeObject.jdbc.repeatSqlTime += (profileSql != null) ? profileSql.time : 0;
		}
	}

	// Resets statement state before recording statistics and popping.
	private void afterEnd(ActiveObject activeObject, PiSql profileSql, Throwable throwable) {
		initializeStatusForSql(activeObject);
		StatisticProcessor.addSql(activeObject, profileSql);

		validateMinSqlTimeToCollectParameter(profileSql, throwable);

		// With the repeat summary on, only the run whose counter is exactly 1 pops. Example: the
		// second identical execution finds the counter at 1, so start skips the push; end then
		// raises it to 2, and the pop is skipped as well.
		if (Config.enable_repeat_sql_summary == false || activeObject.jdbc.repeatSqlCount == 1) {
			activeObject.popProfile(profileSql, isMinSqlTimeToCollect(profileSql, throwable));
		}

		releaseTopology(activeObject);
	}

	@SuppressWarnings("PMD")
	private void releaseTopology(ActiveObject activeObject) {
		if (Config.topology_mode) {
			ProfileTopology.remove(activeObject.thread, IncomingOutgoing.SQLOUTGOING);
		}
	}

	// Drops parameters of fast, successful executions. Example: with the minimum at 100 and time
	// 40, both parameter arrays are emptied; a failed execution keeps them whatever its time.
	private void validateMinSqlTimeToCollectParameter(PiSql profileSql, Throwable throwable) {
		if (throwable != null) {
			return;
		}

		if (Config.min_sql_time_to_collect_parameter > 0 && Config.min_sql_time_to_collect_parameter > profileSql.time) {
			profileSql.inlineParameters = new InlineParameter[0];
			profileSql.boundParameters = new BoundParameter[0];
		}
	}

	// Only a PiSql handle is measured. Elapsed time and CPU are the current offsets from the
	// transaction start minus the offsets saved at start; a negative gap is logged and clamped to
	// 0.
	private PiSql measureProfileOrNull(ActiveObject activeObject, Object stat, long dbSessionId, Throwable throwable) {
		if (stat instanceof PiSql) {
			final PiSql profileSql = (PiSql) stat;
			profileSql.time = ProfileUtil.calculateStartTime(activeObject.startTime) - profileSql.stime;
			profileSql.cpu = ProfileUtil.calculateProfileDBCpuTime(activeObject.startCpu) - profileSql.scpu;
			profileSql.errTextKey = (throwable != null) ? 1 : 0;
			profileSql.outgoingRemoteCallInfo = setOutgoingRemoteCallInfo(activeObject.thread);
			// Values below 0, such as the -1 the two-argument end passes, keep the session id
			// recorded at start.
			profileSql.dbSessionId = (dbSessionId > -1) ? dbSessionId : profileSql.dbSessionId; // set only when dbSessionId is not -1

			// sql gap check
			if (profileSql.time < 0) {
				Logger.info("I001", "SQL Key = " + profileSql.key + ", time = " + profileSql.time + ", stime = " + profileSql.stime, Config.logging_output_period);
				profileSql.time = 0;
			}
			return profileSql;
		}

		return null;
	}

	private OutgoingRemoteCallInfoStatus setOutgoingRemoteCallInfo(Thread thread) {
		if (Config.topology_mode == false) {
			return null;
		}

		final PiTopology profileTopology = ProfileTopology.get(thread, IncomingOutgoing.SQLOUTGOING);
		if (profileTopology != null && profileTopology.incomingOutgoing == IncomingOutgoing.SQLOUTGOING && profileTopology.remoteAddress != null) {
			return OutgoingRemoteCallInfoStatus.createRemoteIpPortCapturingCall(profileTopology.kind, new IpPort(profileTopology.remoteAddress, profileTopology.remotePort));
		} else if (profileTopology != null && isDatabase(profileTopology.kind)) {
			return OutgoingRemoteCallInfoStatus.createRemoteIpPortCapturingCall(profileTopology.kind, new IpPort("0.0.0.0", 0));
		} else {
			return null;
		}
	}

	@SuppressWarnings("PMD")
	private boolean isDatabase(byte type) {
		if (type > 20 && type < 31) {
			return true;
		}
		if (type == RemoteCallTypeDef.GOLDILOCKS) {
			return true;
		}
		return false;
	}

	// Any failure in the adapter is logged and reported as null, so error reporting still
	// proceeds.
	private String catchExceptionOrNull(Throwable throwable) {
		try {
			return ProfileAdapter.getMethod().catchException(throwable);
		} catch (Throwable t) {
			Logger.info("B009", t, 10);
			return null;
		}
	}

	// Clears every per-statement field that start filled, so values from one statement cannot leak
	// into the next; runningDataSourceName goes back to "" so the name falls back to the
	// connection name.
	private void initializeStatusForSql(ActiveObject activeObject) {
		activeObject.jdbc.dbSessionId = -1;
		activeObject.jdbc.sqlHash = 0;
		activeObject.jdbc.sql = null;
		activeObject.jdbc.inlineParameters = null;
		activeObject.jdbc.boundParameters = null;
		activeObject.sqlOutgoingType = IncomingOutgoing.NONE;
		activeObject.jdbc.runningDataSourceName = "";
		activeObject.jdbc.runningConnectionName = "";
		activeObject.jdbc.runningSherpaOracleSequence = -1;
		activeObject.jdbc.runningSherpaOracleInstanceName = "";
		activeObject.jdbc.guidOrNull = null;
	}

	@Override
	public void prepare(Object stmt, Object parameter, String sql) {
		if (sql != null) {
			prepare(stmt, parameter, sql, null, null);
		}
	}

	@Override
	public void prepare(Object stmt, Object parameter, Object sqlObject, String sqlField) {
		if (sqlObject != null) {
			prepare(stmt, parameter, null, sqlObject, sqlField);
		}
	}

	// With field injection working and no handle given, a holder is injected into the statement
	// and also kept on the active object. Once injection has failed, each prepare creates a fresh
	// holder on the active object. Either way activeObject.jdbc.pstmt holds only the most recent
	// prepare.
	private void prepare(Object stmt, Object parameter, String sql, Object sqlObject, String sqlField) {
		if (isIgnoreJdbcTrace()) {
			return;
		}

		JdbcSqlParam jdbcSqlParam = null;
		if (isSqlHolder && parameter == null) {
			jdbcSqlParam = setField(stmt, sql, sqlObject, sqlField);
		}

		final ActiveObject activeObject = activeObjectMeter.getOrNull();
		if (isSqlHolder && activeObject != null && jdbcSqlParam != null) {
			activeObject.jdbc.pstmt = jdbcSqlParam;
		} else if (isSqlHolder == false && activeObject != null) {
			// keep the sql holder on the active object for the prepared statement.
			activeObject.jdbc.pstmt = new JdbcSqlParam(Config.max_size_to_parameter);
			activeObject.jdbc.pstmt.setSql((sqlObject == null) ? sql : getSql(sqlObject, sqlField));
		}
	}

	// Always returns a new holder with the SQL set, whether or not the statement had the field. A
	// throw switches isSqlHolder off for every later prepare on this instance.
	private JdbcSqlParam setField(Object stmt, String sql, Object sqlObject, String sqlField) {
		final JdbcSqlParam jdbcSqlParam = new JdbcSqlParam(Config.max_size_to_parameter);

		try {
			final Class<?> clazz = stmt.getClass();
			Field field = prepareSqlField.get(clazz);
			if (field == null) {
				field = ClassUtility.getFieldOrNull(clazz, "_j5_jf_param_");
				prepareSqlField.put(clazz, field);
			}
			if (field != null) {
				field.set(stmt, jdbcSqlParam);
			}

			jdbcSqlParam.setSql((sqlObject == null) ? sql : getSql(sqlObject, sqlField));
		} catch (Throwable t) {
			// field injection failed; fall back to the holder on the active object
			isSqlHolder = false;
		}

		return jdbcSqlParam;
	}

	// Reads the named field from the object's own class and, failing that, from its direct
	// superclass. If both lookups fail, the text of the first failure is returned as the SQL.
	private String getSql(Object sqlObject, String fieldName) {
		if (sqlObject == null) {
			return null;
		}

		final Class<?> clazz = sqlObject.getClass();
		try {
			return (String) ClassUtility.getDeclaredFieldValue(sqlObject, clazz, fieldName);
		} catch (Throwable t) {
			try {
				return (String) ClassUtility.getDeclaredFieldValue(sqlObject, clazz.getSuperclass(), fieldName);
			} catch (Exception e) {
				return t.toString();
			}
		}
	}

	@Override
	public void rsOpen(Object resultSet, Object tr) {
		if (isIgnoreJdbcTrace()) {
			return;
		}

		if (tr != null) {
			return;
		}

		final ActiveObject activeObject = activeObjectMeter.getOrNull();
		if (activeObject == null) {
			return;
		}

		// Result sets of an ignored SQL are not tracked.
		if (StrictAssociateConfigValue.ignoreProfileSql(activeObject.jdbc.sqlHash)) {
			return;
		}

		activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.DB_RESULTSET_OPEN;
		setLeakCheckObjectForResultSet(activeObject, resultSet);
	}

	// Tags the result set with the transaction id, service name and current SQL hash through the
	// "_j5_jf_rs_" field; later endFetch compares the transaction id to drop result sets from
	// other transactions.
	private void setLeakCheckObjectForResultSet(ActiveObject activeObject, Object resultSet) {
		try {
			final JdbcResultSet jdbcResultSet = new JdbcResultSet(activeObject.txid, activeObject.serviceName, activeObject.jdbc.sqlHash);
			final Class<?> clazz = resultSet.getClass();

			Field field = putIfAbsentOrNull(clazz, "_j5_jf_rs_");
			if (field != null) {
				field.set(resultSet, jdbcResultSet);
			}

			if (Config.enable_resultset_leak_trace) {
				leakTrace(activeObject, resultSet, jdbcResultSet);
			}
		} catch (Exception e) {
			Logger.info("B010", e);
		}
	}

	private void leakTrace(ActiveObject activeObject, Object resultSet, JdbcResultSet jdbcResultSet) {
		// The stack is captured only when full-stack tracing is on, because unclosedResultSet
		// turns it into error text.
		jdbcResultSet.leak = new LeakCheckObject((short) 1006);
		jdbcResultSet.leak.className = resultSet.getClass().getName();
		jdbcResultSet.leak.txid = activeObject.txid;
		jdbcResultSet.leak.serviceHash = activeObject.serviceHash;
		jdbcResultSet.leak.sqlHash = activeObject.jdbc.sqlHash;
		if (Config.enable_resultset_fullstack_trace) {
			jdbcResultSet.leak.keepThreadStack();
		}
	}

	@Override
	public void rsClose(Object targetResultSet, Object jdbcResultSet) {
		if (isIgnoreJdbcTrace() == false) {
			endFetch(jdbcResultSet);
		}
	}

	// A fetch record is produced only when isNowStop reports the first stop, so closing after
	// end-of-rows does not count twice; the leak check is closed on every close.
	private void endFetch(Object resultSet) {
		if (resultSet instanceof JdbcResultSet) {
			final JdbcResultSet jdbcResultSet = (JdbcResultSet) resultSet;
			if (jdbcResultSet.isNowStop()) {
				endFetch(jdbcResultSet, true);
			}

			// leak check
			if (jdbcResultSet.leak != null) {
				jdbcResultSet.leak.close();
			}
		}
	}

	// Turns the row count into a PiSqlFetch. Result sets from another transaction, from ignored
	// SQL, or from a repeated run beyond the first are skipped. On close a zero-row fetch is not
	// added, while end-of-rows always adds one.
	private void endFetch(JdbcResultSet rs, boolean closed) {
		final ActiveObject activeObject = activeObjectMeter.getOrNull();
		if (rs == null || activeObject == null) {
			return;
		}
		// the result set must belong to the current transaction
		if (rs.getTxid() != activeObject.txid) {
			return;
		}

		if (StrictAssociateConfigValue.ignoreProfileSql(activeObject.jdbc.sqlHash)) {
			return;
		}

		// repeated sql is summarized, so only the first fetch is collected
		if (activeObject.jdbc.repeatSqlCount > 1) {
			return;
		}

		final PiSqlFetch fetch = createProfileSQLFetch(activeObject, rs);
		activeObject.jdbc.fetchCount += fetch.count;

		collectSqlFetchTime(activeObject, fetch);

		if (closed) {
			if (fetch.count > 0) {
				activeObject.addProfile(fetch, isMinSqlFetchTimeToCollect(fetch));
			}
			updateStatus(activeObject, ActiveServiceStatusCodeDef.DB_RESULTSET_CLOSED); // resultSet close
		} else {
			activeObject.addProfile(fetch, isMinSqlFetchTimeToCollect(fetch));
			updateStatus(activeObject, ActiveServiceStatusCodeDef.DB_RESULTSET_FALSE); // rsNext
		}

		// Example: with the warning count at 1000, a fetch of 1500 rows adds a profile error
		// naming both numbers.
		if (fetch.count > Config.sql_fetch_warning_count) {
			ActiveObjectErrorRaiser.addProfileError(activeObject, "setting warning count : " + Config.sql_fetch_warning_count + ", current count : " + fetch.count, (short) 1013);
		}
	}

	private PiSqlFetch createProfileSQLFetch(ActiveObject activeObject, JdbcResultSet rs) {
		// Fetch time is taken from rs.stop() only when fetch-time collection is on; otherwise it
		// is 0.
		return new PiSqlFetch(ProfileUtil.calculateStartTime(activeObject.startTime), ProfileUtil.calculateProfileDBCpuTime(activeObject.startCpu), (Config.collect_sql_fetch_time ? rs.stop() : 0), rs.getCount());
	}

	// A zero-row fetch contributes no time unless Config.collect_sql_fetch_count_unconditional is
	// set; in that case its time is also cleared on the record.
	private void collectSqlFetchTime(ActiveObject activeObject, PiSqlFetch fetch) {
		if (Config.collect_sql_fetch_time == false) {
			return;
		}

		if (Config.collect_sql_fetch_count_unconditional || fetch.count > 0) {
			activeObject.jdbc.fetchTime += fetch.time;
		} else {
			fetch.time = 0;
		}
	}

	@Override
	public boolean rsNext(ResultSet resultSet) throws SQLException {
		boolean rsNextValue;
		try {
			rsNextValue = resultSet.next();
			return rsNextValue;
		} catch (SQLException e) {
			final ActiveObject activeObject = activeObjectMeter.getOrNull();
			if (activeObject == null) {
				throw e;
			}

			ActiveObjectErrorRaiser.raiseEventOrProfileWhenOccurThrowable(activeObject, e, (short) 1020, catchExceptionOrNull(e), Config.enable_sql_exception_event);
			throw e;
		}
	}

	@Override
	public boolean rsNext(boolean hasNext, Object resultSet, Object leakTrace) {
		if (isIgnoreJdbcTrace()) {
			return hasNext;
		}

		if (leakTrace == null) {
			return hasNext;
		}

		if (hasNext) {
			((JdbcResultSet) leakTrace).inc();
		} else {
			final JdbcResultSet jdbcResultSet = (JdbcResultSet) leakTrace;
			if (jdbcResultSet.isNowStop()) {
				endFetch(jdbcResultSet, false);
			}
		}
		return hasNext;
	}

	@Override
	public void stmtOpen(Object jdbc, Object leakTrace) {
		if (isIgnoreJdbcTrace()) {
			return;
		}

		if (leakTrace != null) {
			return;
		}

		if (Config.enable_statement_leak_trace) {
			final ActiveObject activeObject = activeObjectMeter.getOrNull();
			if (activeObject == null) {
				return;
			}

			updateStatus(activeObject, ActiveServiceStatusCodeDef.DB_STATEMENT_OPEN);

			try {
				LeakCheckObject leakCheckObject = createLeakCheckObjectOrNull(jdbc, (short) 1005, activeObject);
				if (leakCheckObject != null) {
					if (Config.enable_statement_fullstack_trace) {
						leakCheckObject.keepThreadStack();
					}
				}
			} catch (Throwable t) {
				Logger.info("B010", t);
			}
		}
	}

	@Override
	public void stmtClose(Object jdbc, Object leakTrace) {
		if (isIgnoreJdbcTrace()) {
			return;
		}

		if (leakTrace != null && Config.enable_statement_leak_trace) {
			((LeakCheckObject) leakTrace).close();
		}

		activeObjectMeter.setStatusCode(ActiveServiceStatusCodeDef.DB_STATEMENT_CLOSED);
	}

	@Override
	public void addLeak(LeakCheckObject leakCheckObject) {
		ObjectErrors.addLeak(leakCheckObject);
	}

	// AutoClose
	@Override
	public boolean autoStatementClose(Statement statement) {
		// Returns true only when auto-close is enabled for statements, the statement is non-null
		// and close did not throw.
		if (StrictAssociateConfigValue.autoCloseForStatement() && statement != null) {
			try {
				statement.close();
				return true;
			} catch (Exception e) {
				Logger.info("B010", e);
			}
		}
		return false;
	}

	@Override
	public boolean autoPreparedStatementClose(PreparedStatement preparedStatement) {
		// Same contract as autoStatementClose, for prepared statements.
		if (StrictAssociateConfigValue.autoCloseForPreparedStatement() && preparedStatement != null) {
			try {
				preparedStatement.close();
				return true;
			} catch (Exception e) {
				Logger.info("B010", e);
			}
		}
		return false;
	}

	@Override
	public boolean autoCallableStatementClose(CallableStatement callableStatement) {
		// Same contract as autoStatementClose, for callable statements.
		if (StrictAssociateConfigValue.autoCloseForCallableStatement() && callableStatement != null) {
			try {
				callableStatement.close();
				return true;
			} catch (Exception e) {
				Logger.info("B010", e);
			}
		}
		return false;
	}

	@Override
	public boolean autoResultSetClose(ResultSet resultSet) {
		// Same contract as autoStatementClose, for result sets.
		if (StrictAssociateConfigValue.autoCloseForResultSet() && resultSet != null) {
			try {
				resultSet.close();
				return true;
			} catch (Exception e) {
				Logger.info("B010", e);
			}
		}
		return false;
	}

	@Override
	public void checkStatementUnclosed(Object leakCheckObject) {
		// Each check is gated by its own switch before the shared report in unclosedStatement.
		if (StrictAssociateConfigValue.checkUnclosedStatement() == false) {
			return;
		}
		unclosedStatement(leakCheckObject);
	}

	@Override
	public void checkPreparedStatementUnclosed(Object leakCheckObject) {
		if (StrictAssociateConfigValue.checkUnclosedPreparedStatement() == false) {
			return;
		}
		unclosedStatement(leakCheckObject);
	}

	@Override
	public void checkCallableStatementUnclosed(Object leakCheckObject) {
		if (StrictAssociateConfigValue.checkUnclosedCallableStatement() == false) {
			return;
		}
		unclosedStatement(leakCheckObject);
	}

	@Override
	public void checkResultSetUnclosed(Object resultSet) {
		if (StrictAssociateConfigValue.checkUnclosedResultSet() == false) {
			return;
		}
		// Only a JdbcResultSet attached by rsOpen can be reported.
		if (resultSet instanceof JdbcResultSet) {
			unclosedResultSet(resultSet);
		}
	}

	// Queues an unclosed-statement error for the leak's transaction and service, then closes the
	// leak. The stack text is registered and hashed only with full-stack tracing on; otherwise the
	// error hash is 0.
	private void unclosedStatement(Object leakCheckObject) {
		if (StrictAssociateConfigValue.checkUnclosedStatement() == false
				&& StrictAssociateConfigValue.checkUnclosedPreparedStatement() == false
				&& StrictAssociateConfigValue.checkUnclosedCallableStatement() == false) {
			return;
		}

		if (leakCheckObject instanceof LeakCheckObject) {
			final LeakCheckObject leak = (LeakCheckObject) leakCheckObject;
			try {
				int errHash = 0;
				if (Config.enable_statement_fullstack_trace) {
					String errText = ThreadStack.toString(leak.stack);
					errHash = HashUtil.hash(errText);
					AgentText.addError(errHash, errText);
				}
				ErrorSender.enqueueSending((short) 1005, errHash, leak.txid, leak.serviceHash);
				leak.close();
			} catch (Exception e) {
				Logger.info("B010", e);
			}
		}
	}

	// Same reporting as unclosedStatement, for result sets; a result set without a leak object is
	// skipped.
	private void unclosedResultSet(Object resultSet) {
		final JdbcResultSet rs = (JdbcResultSet) resultSet;
		if (rs.leak == null) {
			return;
		}

		try {
			int errHash = 0;
			if (Config.enable_resultset_fullstack_trace) {
				String errText = ThreadStack.toString(rs.leak.stack);
				errHash = HashUtil.hash(errText);
				AgentText.addError(errHash, errText);
			}
			ErrorSender.enqueueSending((short) 1006, errHash, rs.leak.txid, rs.leak.serviceHash);
			rs.leak.close();
		} catch (Exception e) {
			Logger.info("B010", e);
		}
	}

	@Override
	public void addProfile(byte type, Object leakTrace, long dbSessionId) {
		if (leakTrace instanceof LeakCheckObject) {
			String stackTrace = null;

			final LeakCheckObject leak = (LeakCheckObject) leakTrace;
			if (leak.stack != null && leak.stack.length > 0) {
				stackTrace = ThreadStack.toString(leak.stack);
			}

			addProfile(type, -1, -1, -1, leak.txid, stackTrace, dbSessionId);
		} else {
			addProfile(type, null, dbSessionId);
		}
	}

	@Override
	public void addProfile(byte type, String message, long dbSessionId) {
		addProfile(type, -1, -1, -1, 0L, message, dbSessionId);
	}

	@Override
	public void addProfile(byte type, int scpu, int cpu, int time, long txid, String message, long dbSessionId) {
		// Nothing is recorded once the meter reports the transaction dead.
		if (activeObjectMeter.isDead()) {
			return;
		}

		final ActiveObject activeObject = activeObjectMeter.getOrNull();
		activeObject.jdbc.dbSessionId = (dbSessionId > -1) ? dbSessionId : -1;
		activeObject.addProfile(new PiDbMessage(type, ProfileUtil.calculateStartTime(activeObject.startTime), time, scpu, cpu, txid, message, dbSessionId));
	}

	// Decides whether the popped SQL is kept. A throwable always keeps it. A minimum of 0 keeps
	// everything, a positive minimum keeps only strictly longer times, and a negative one keeps
	// none. Example with 50: time 50 is dropped and 51 is kept.
	private boolean isMinSqlTimeToCollect(PiSql sql, Throwable throwable) {
		if (throwable != null) {
			return true;
		}

		int minSqlTimeToCollect = Config.min_sql_time_to_collect;
		return minSqlTimeToCollect == 0 || (minSqlTimeToCollect > 0 && minSqlTimeToCollect < sql.time);
	}

	// Same threshold rule as isMinSqlTimeToCollect, using the fetch time and without the error
	// case.
	private boolean isMinSqlFetchTimeToCollect(PiSqlFetch sqlFetch) {
		int minSqlFetchTimeToCollect = Config.min_sql_fetch_time_to_collect;
		return minSqlFetchTimeToCollect == 0 || (minSqlFetchTimeToCollect > 0 && minSqlFetchTimeToCollect < sqlFetch.time);
	}

}
