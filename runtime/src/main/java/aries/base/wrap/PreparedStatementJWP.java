/*
 * Wraps a JDBC PreparedStatement, forwarding each call to it and reporting profiling events around
 * the calls. init must run first: it stores the statement and its context, then reports prepare
 * and open. Each setter records the bound value through ProfileSQL.set before forwarding it.
 * Execute methods bracket the driver call with ProfileSQL.start and end, passing the connection's
 * dbSessionId and any SQLException, and notify commitChecker after success. close and finalize
 * report the end of the statement's life, and finalize reports a leak when close never ran.
 */
package aries.base.wrap;

import aries.base.WrapperFactory;
import aries.base.log.Logger;
import aries.base.profile.ProfileSQL;
import aries.base.sql.CommitChecker;
import aries.base.sql.ConnectionObject;
import aries.base.sql.IPreparedStatementJWP;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;

public abstract class PreparedStatementJWP implements IPreparedStatementJWP {
	/**
	 * Public alias of the same statement held in pstmt, set together with it in init.
	 */
	public Object inner;
	/**
	 * Passed to every ProfileSQL prepare, set, clear, setSql and start call; this class never
	 * assigns it.
	 */
	public Object _j5_jf_param_;
	/**
	 * Passed to the ProfileSQL open, close and unclosed-check calls; this class never assigns it.
	 */
	public Object _j5_jf_leak_;
	
	/**
	 * Told through begin after each successful execute, executeBatch or executeUpdate, and through
	 * setSql for each batched SQL string; null until init runs.
	 */
	protected CommitChecker commitChecker = null;
	/**
	 * Set true by close and read by finalize to decide whether the statement leaked.
	 */
	protected boolean closed = false;
	/**
	 * Starts as the prepared SQL and is overwritten by every execute, executeQuery or
	 * executeUpdate that takes a string, even if that call fails. For example, after
	 * executeUpdate("DELETE ...") a later execute() passes "DELETE ..." to commitChecker.begin,
	 * not the prepared SQL.
	 */
	protected String sql = null;
	/**
	 * Supplies the dbSessionId passed to every ProfileSQL.end and is handed on to wrapped result
	 * sets.
	 */
	private ConnectionObject connectionObject = null;
	private PreparedStatement pstmt;
	/**
	 * Used only by getConnection.
	 */
	private Connection connection;

	/**
	 * Fields are assigned before the ProfileSQL calls, so those calls see a fully set wrapper.
	 * closed is reset so a reused wrapper starts out open.
	 */
	public void init(PreparedStatement pstmt, String sql, Connection connection, CommitChecker commitChecker, ConnectionObject connectionObject) {
		this.inner = pstmt;
		this.pstmt = pstmt;
		this.sql = sql;
		this.closed = false;
		this.connection = connection;
		this.commitChecker = commitChecker;
		this.connectionObject = connectionObject;
		ProfileSQL.prepare(this, this._j5_jf_param_, sql);
		ProfileSQL.stmtOpen(this, this._j5_jf_leak_);
	}

	/**
	 * Runs at collection. If close was never called, it reports an automatic close and then a
	 * leak. super.finalize sits in finally so it runs even if reporting throws.
	 */
	protected void finalize() throws Throwable {
		try {
			if (!this.closed) {
				ProfileSQL.autoPreparedStatementClose(this);
				ProfileSQL.checkPreparedStatementUnclosed(this._j5_jf_leak_);
			}
		} finally {
			super.finalize();
		}
	}

	/**
	 * closed is set before the driver close, so finalize reports no leak even if the driver's
	 * close throws.
	 */
	public void close() throws SQLException {
		ProfileSQL.stmtClose(this, this._j5_jf_leak_);
		this.closed = true;
		this.pstmt.close();
	}

	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		// Records null as the value, since setNull carries only an SQL type.
		ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, null);
		this.pstmt.setNull(parameterIndex, sqlType);
	}

	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {
		// Like every setter here, it records the value before forwarding, so a value rejected by
		// the driver is still recorded.
		ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, x);
		this.pstmt.setByte(parameterIndex, x);
	}

	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, x);
		this.pstmt.setBoolean(parameterIndex, x);
	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
		ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, x);
		this.pstmt.setShort(parameterIndex, x);
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, x);
		this.pstmt.setInt(parameterIndex, x);
	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException {
		ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, x);
		this.pstmt.setFloat(parameterIndex, x);
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
		ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, x);
		this.pstmt.setLong(parameterIndex, x);
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, x);
		this.pstmt.setDouble(parameterIndex, x);
	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, x);
		this.pstmt.setBigDecimal(parameterIndex, x);
	}

	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, x);
		this.pstmt.setBlob(parameterIndex, x);
	}

	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException {
		ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, x);
		this.pstmt.setClob(parameterIndex, x);
	}

	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException {
		ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, x);
		this.pstmt.setDate(parameterIndex, x);
	}

	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException {
		ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, x);
		this.pstmt.setTime(parameterIndex, x);
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, x);
		this.pstmt.setString(parameterIndex, x);
	}

	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException {
		ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, x);
		this.pstmt.setObject(parameterIndex, x);
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType)
			throws SQLException {
		ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, x);
		this.pstmt.setObject(parameterIndex, x, targetSqlType);
	}

	@Override
	public void clearParameters() throws SQLException {
		// Clears the recorded values first, keeping the profile in step with the driver.
		ProfileSQL.clear(this.pstmt, this._j5_jf_param_);
		this.pstmt.clearParameters();
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		// Called by reflection through invoke, so a driver without this method fails with an
		// SQLException built by throwable instead of a linkage error.
		ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, x);
		this.invoke(
				"JDK6-SQL ", 
				"setObject", 
				new Class[]{Integer.TYPE, Object.class, Integer.TYPE, Integer.TYPE}, 
				new Object[]{Integer.valueOf(parameterIndex), x, Integer.valueOf(targetSqlType), Integer.valueOf(scaleOrLength)}
		);
	}

	@Override
	public void setNString(int parameterIndex, String value) throws SQLException {
		// Same reflective path as the four-argument setObject; the value is recorded before the
		// lookup, so a failed lookup still leaves it recorded.
		ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, value);
		this.invoke(
				"JDK6-SQL ", 
				"setNString", 
				new Class[]{Integer.TYPE, String.class}, 
				new Object[]{Integer.valueOf(parameterIndex), value}
		);
	}
	
	/**
	 * Looks the method up on the driver statement's runtime class. Any failure, whether lookup,
	 * access or the call itself, is caught as Throwable and rethrown as the SQLException from
	 * throwable.
	 */
	private Object invoke(String jdk, String methodName, Class<?>[] parameterTypes, Object[] values) throws SQLException {
		try {
			final Method method = this.pstmt.getClass().getMethod(methodName, parameterTypes);
			return method.invoke(this.pstmt, values);
		} catch (Throwable thr) {
			// throwable returns rather than throws, so the throw here is what leaves the method.
			throw this.throwable(jdk, methodName, thr);
		}
	}
	
	/**
	 * Logs under code B010, with the jdk text prefixed to the method name. It returns the driver's
	 * own SQLException when the reflective call wrapped one. Any other failure becomes a new
	 * SQLException carrying only its text.
	 */
	private SQLException throwable(String jdk, String target, Throwable throwable) throws SQLException {
		Logger.info("B010", jdk + target + " : " + throwable.toString(), 300);
		if (throwable instanceof InvocationTargetException) {
			Throwable inner = ((InvocationTargetException) throwable).getTargetException();
			if (inner instanceof SQLException)
				return (SQLException) inner;
		}
		return new SQLException(throwable.toString());
	}

	@Override
	public boolean execute() throws SQLException {
		// Passes 7 as the kind. exc stays null on success, so end sees the failure only when an
		// SQLException was thrown. commitChecker.begin gets the stored sql field and runs only
		// after the driver call succeeds.
		Object stat = ProfileSQL.start(this, (byte) 7, this._j5_jf_param_);
		boolean result;
		SQLException exc = null;
		try {
			result = this.pstmt.execute();
			this.commitChecker.begin(this.sql);
		} catch (SQLException e) {
			exc = e;
			throw e;
		} finally {
			ProfileSQL.end(stat, this.connectionObject.dbSessionId, exc);
		}
		return result;
	}

	@Override
	public boolean execute(String sql) throws SQLException {
		Object stat = ProfileSQL.start(this, (byte) 7, this._j5_jf_param_);
		// sql is stored before the driver call, so a failed call still replaces the field.
		this.sql = sql;
		SQLException exc = null;
		boolean result;
		try {
			result = this.pstmt.execute(sql);
			this.commitChecker.begin(sql);
		} catch (SQLException e) {
			exc = e;
			throw e;
		} finally {
			ProfileSQL.end(stat, this.connectionObject.dbSessionId, exc);
		}
		return result;
	}

	@Override
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		Object stat = ProfileSQL.start(this, (byte) 7, this._j5_jf_param_);
		this.sql = sql;
		SQLException exc = null;
		boolean result;
		try {
			result = this.pstmt.execute(sql, autoGeneratedKeys);
			this.commitChecker.begin(sql);
		} catch (SQLException e) {
			exc = e;
			throw e;
		} finally {
			ProfileSQL.end(stat, this.connectionObject.dbSessionId, exc);
		}
		return result;
	}

	@Override
	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		Object stat = ProfileSQL.start(this, (byte) 7, this._j5_jf_param_);
		this.sql = sql;
		SQLException exc = null;
		boolean result;
		try {
			result = this.pstmt.execute(sql, columnIndexes);
			this.commitChecker.begin(sql);
		} catch (SQLException e) {
			exc = e;
			throw e;
		} finally {
			ProfileSQL.end(stat, this.connectionObject.dbSessionId, exc);
		}
		return result;
	}

	@Override
	public boolean execute(String sql, String[] columnNames) throws SQLException {
		Object stat = ProfileSQL.start(this, (byte) 7, this._j5_jf_param_);
		this.sql = sql;
		SQLException exc = null;
		boolean result;
		try {
			result = this.pstmt.execute(sql, columnNames);
			this.commitChecker.begin(sql);
		} catch (SQLException e) {
			exc = e;
			throw e;
		} finally {
			ProfileSQL.end(stat, this.connectionObject.dbSessionId, exc);
		}
		return result;
	}
	
	@Override
	public ResultSet executeQuery() throws SQLException {
		// The return sits inside try, so end runs after the result set has been wrapped. Queries
		// never notify commitChecker.
		Object stat = ProfileSQL.start(this, (byte) 5, this._j5_jf_param_);
		ResultSet rs;
		SQLException exc = null;
		try {
			rs = this.pstmt.executeQuery();
			return WrapperFactory.wrap(rs, this.pstmt, this.connectionObject);
		} catch (SQLException e) {
			exc = e;
			throw e;
		} finally {
			ProfileSQL.end(stat, this.connectionObject.dbSessionId, exc);
		}
	}
	
	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		// Unlike the parameterless form, it passes the SQL string itself to start, with kind 1.
		Object stat = ProfileSQL.start(this, (byte) 1, sql);
		ResultSet rs;
		SQLException exc = null;
		this.sql = sql;
		try {
			rs = this.pstmt.executeQuery(sql);
			return WrapperFactory.wrap(rs, this.pstmt, this.connectionObject);
		} catch (SQLException e) {
			exc = e;
			throw e;
		} finally {
			ProfileSQL.end(stat, this.connectionObject.dbSessionId, exc);
		}
	}
	
	@Override
	public void addBatch() throws SQLException {
		// No profiling call: the values in this batch row were already recorded by the setters.
		this.pstmt.addBatch();
	}
	
	@Override
	public void addBatch(String sql) throws SQLException {
		// Records the SQL both for profiling and on commitChecker, because executeBatch later
		// calls begin with no SQL.
		ProfileSQL.setSql(this, this._j5_jf_param_, sql);
		this.pstmt.addBatch(sql);
		this.commitChecker.setSql(sql);
	}
	
	@Override
	public int[] executeBatch() throws SQLException {
		// Passes 4 as the kind and calls begin without SQL, relying on what addBatch gave
		// commitChecker.
		Object stat = ProfileSQL.start(this, (byte) 4, this._j5_jf_param_);
		int[] result;
		SQLException exc = null;
		try {
			result = this.pstmt.executeBatch();
			this.commitChecker.begin();
		} catch (SQLException e) {
			exc = e;
			throw e;
		} finally {
			ProfileSQL.end(stat, this.connectionObject.dbSessionId, exc);
		}
		return result;
	}

	@Override
	public int executeUpdate() throws SQLException {
		// Passes 6 as the kind. Unlike execute(), it calls begin without SQL.
		Object stat  = ProfileSQL.start(this, (byte) 6, this._j5_jf_param_);
		int result;
		SQLException exc = null;
		try {
			result = this.pstmt.executeUpdate();
			this.commitChecker.begin();
		} catch (SQLException e) {
			exc = e;
			throw e;
		}
		finally {
			ProfileSQL.end(stat, this.connectionObject.dbSessionId, exc);
		}
		return result;
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		// Passes the raw SQL with kind 2, the same as the other string-taking executeUpdate forms
		// below.
		Object stat = ProfileSQL.start(this, (byte) 2, sql);
		int result;
		SQLException exc = null;
		this.sql = sql;
		try {
			result = this.pstmt.executeUpdate(sql);
			this.commitChecker.begin(sql);
		} catch (SQLException e) {
			exc = e;
			throw e;
		} finally {
			ProfileSQL.end(stat, this.connectionObject.dbSessionId, exc);
		}
		return result;
	}

	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		Object stat = ProfileSQL.start(this, (byte) 2, sql);
		int result;
		SQLException exc = null;
		this.sql = sql;
		try {
			result = this.pstmt.executeUpdate(sql, autoGeneratedKeys);
			this.commitChecker.begin(sql);
		} catch (SQLException e) {
			exc = e;
			throw e;
		} finally {
			ProfileSQL.end(stat, this.connectionObject.dbSessionId, exc);
		}
		return result;
	}

	@Override
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		Object stat = ProfileSQL.start(this, (byte) 2, sql);
		int result;
		SQLException exc = null;
		this.sql = sql;
		try {
			result = this.pstmt.executeUpdate(sql, columnIndexes);
			this.commitChecker.begin(sql);
		} catch (SQLException e) {
			exc = e;
			throw e;
		} finally {
			ProfileSQL.end(stat, this.connectionObject.dbSessionId, exc);
		}
		return result;
	}

	@Override
	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		Object stat = ProfileSQL.start(this, (byte) 2, sql);
		int result;
		SQLException exc = null;
		this.sql = sql;
		try {
			result = this.pstmt.executeUpdate(sql, columnNames);
			this.commitChecker.begin(sql);
		} catch (SQLException e) {
			exc = e;
			throw e;
		} finally {
			ProfileSQL.end(stat, this.connectionObject.dbSessionId, exc);
		}
		return result;
	}

	@Override
	public ResultSet getResultSet() throws SQLException {
		// Wraps the result, so a result set reached through execute followed by getResultSet is
		// wrapped like one from executeQuery. No profiling is done here.
		ResultSet rs = this.pstmt.getResultSet();
		return WrapperFactory.wrap(rs, this.pstmt, this.connectionObject);
	}
	
	@Override
	public int getMaxFieldSize() throws SQLException {
		return this.pstmt.getMaxFieldSize();
	}

	@Override
	public void setMaxFieldSize(int max) throws SQLException {
		this.pstmt.setMaxFieldSize(max);
	}

	@Override
	public int getMaxRows() throws SQLException {
		return this.pstmt.getMaxRows();
	}

	@Override
	public void setMaxRows(int max) throws SQLException {
		this.pstmt.setMaxRows(max);
	}

	@Override
	public void setEscapeProcessing(boolean enable) throws SQLException {
		this.pstmt.setEscapeProcessing(enable);
	}

	@Override
	public int getQueryTimeout() throws SQLException {
		return this.pstmt.getQueryTimeout();
	}

	@Override
	public void setQueryTimeout(int seconds) throws SQLException {
		this.pstmt.setQueryTimeout(seconds);
	}

	@Override
	public void cancel() throws SQLException {
		this.pstmt.cancel();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return this.pstmt.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException {
		this.pstmt.clearWarnings();
	}

	@Override
	public void setCursorName(String name) throws SQLException {
		this.pstmt.setCursorName(name);
	}

	@Override
	public int getUpdateCount() throws SQLException {
		return this.pstmt.getUpdateCount();
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		return this.pstmt.getMoreResults();
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		this.pstmt.setFetchDirection(direction);
	}

	@Override
	public int getFetchDirection() throws SQLException {
		return this.pstmt.getFetchDirection();
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		this.pstmt.setFetchSize(rows);
	}

	@Override
	public int getFetchSize() throws SQLException {
		return this.pstmt.getFetchSize();
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
		return this.pstmt.getResultSetConcurrency();
	}

	@Override
	public int getResultSetType() throws SQLException {
		return this.pstmt.getResultSetType();
	}
	
	@Override
	public void clearBatch() throws SQLException {
		this.pstmt.clearBatch();
	}

	@Override
	public Connection getConnection() throws SQLException {
		// WrapperFactory decides from both the driver statement and the connection stored at init.
		return WrapperFactory.getParentConnection(this.pstmt, this.connection);
	}
	
	@Override
	public String toString() {
		// Falls back to the class name before init, when pstmt is still null.
		return this.pstmt == null ? this.getClass().getName() : this.pstmt.toString();
	}

	// JDBC3.0
	
	@Override
	public boolean getMoreResults(int current) throws SQLException {
		return this.pstmt.getMoreResults(current);
	}
	
	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		// Returned unwrapped, unlike getResultSet and executeQuery.
		return this.pstmt.getGeneratedKeys();
	}
	
	@Override
	public int getResultSetHoldability() throws SQLException {
		return this.pstmt.getResultSetHoldability();
	}
}
