/*
 * Wraps a JDBC CallableStatement so that parameter binding, execution and closing are reported to
 * ProfileSQL, and successful executions are reported to a CommitChecker, while the real work is
 * still done by the driver statement. init must run first, because it stores the driver statement,
 * the SQL text, the connection and the helper objects that the other methods read. Most setters
 * pass the value to ProfileSQL.set before binding it. Execute methods bracket the driver call with
 * ProfileSQL.start and ProfileSQL.end, and result sets coming back are wrapped through
 * WrapperFactory. A few methods reach the driver by reflection through invoke, which turns any
 * failure into an SQLException.
 */
package aries.runtime.wrap;

import aries.base.WrapperFactory;
import aries.base.log.Logger;
import aries.base.profile.ProfileSQL;
import aries.base.sql.CommitChecker;
import aries.base.sql.ConnectionObject;
import aries.base.sql.ICallableStatementJWP;

import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Abstract, so only a subclass can be instantiated. A fresh instance cannot be used until init has
 * run, because cstmt starts null and almost every method dereferences it.
 */
public abstract class CallableStatementJWP implements ICallableStatementJWP {
	/**
	 * Stays null until init. Each execute method except executeQuery calls it after the driver
	 * call succeeds, so executing before init fails there.
	 */
	protected CommitChecker commitChecker = null;
	/**
	 * Holds the same driver statement as cstmt, but typed as Object and public, so outside code
	 * can reach it without going through the private field.
	 */
	public Object inner;
	/**
	 * Set by close and reset by init. finalize reads it to decide whether the statement was left
	 * open.
	 */
	protected boolean closed = false;
	/**
	 * Supplies dbSessionId to every ProfileSQL.end call and is handed to WrapperFactory.wrap along
	 * with each result set.
	 */
	protected ConnectionObject connectionObject = null;
	/**
	 * Passed as the second argument to ProfileSQL on binding, clearing, batching and parameterless
	 * execution. This class never assigns it, so init passes whatever value it already holds.
	 */
	public Object _j5_jf_param_;
	/**
	 * Passed to ProfileSQL on open, close and in finalize. Like _j5_jf_param_, this class never
	 * assigns it.
	 */
	public Object _j5_jf_leak_;
	/**
	 * Starts as the text given to init. It is overwritten by every method that takes its own SQL
	 * string, so it holds the most recent text run or batched through this wrapper.
	 */
	public String sql;

	public void init(CallableStatement cstmt, String sql,
			Connection connection, CommitChecker commitChecker,
			ConnectionObject connectionObject) {
		// inner and cstmt are both set here so that the public Object view and the typed private
		// field always point to the same statement.
		this.inner = cstmt;
		this.cstmt = cstmt;
		this.sql = sql;
		// Resetting closed lets an instance that was closed be initialized again and be treated as
		// open by finalize.
		this.closed = false;
		this.connection = connection;
		this.commitChecker = commitChecker;
		this.connectionObject = connectionObject;
		// The ProfileSQL calls come after all fields are set, because they receive this and may
		// read its state.
		ProfileSQL.prepare(this, _j5_jf_param_, sql);
		ProfileSQL.stmtOpen(this, _j5_jf_leak_);
	}

	protected void finalize() throws Throwable {
		// Only ProfileSQL is notified when an unclosed instance is collected. The driver statement
		// itself is not closed here.
		try {
			if (closed)
				return;
			ProfileSQL.autoCallableStatementClose(this);
			ProfileSQL.checkCallableStatementUnclosed(_j5_jf_leak_);

		} finally {
			// Runs in finally so the superclass finalizer still runs even if a ProfileSQL call
			// throws.
			super.finalize();
		}
	}

	public void close() throws SQLException {
		// closed is set before the driver close. If cstmt.close throws, the wrapper still counts
		// as closed and finalize will not report it.
		ProfileSQL.stmtClose(this, _j5_jf_leak_);
		closed = true;
		cstmt.close();
	}

	public Object getObject(int parameterIndex) throws SQLException {
		// A ResultSet output parameter is wrapped so that rows read from it pass through
		// WrapperFactory. Any other value, including null, is returned unchanged.
		final Object o = cstmt.getObject(parameterIndex);
		if (o instanceof ResultSet) {
			return (Object) WrapperFactory.wrap((ResultSet) o, cstmt,
					connectionObject);
		}
		return o;
	}

	public Object getObject(String parameterName) throws SQLException {
		final Object o = cstmt.getObject(parameterName);
		if (o instanceof ResultSet) {
			return WrapperFactory.wrap((ResultSet) o, cstmt, connectionObject);
		}
		return o;
	}

	public Object getObject(int parameterIndex, Map<String, Class<?>> map)
			throws SQLException {
		final Object o = cstmt.getObject(parameterIndex, map);
		if (o instanceof ResultSet) {
			return WrapperFactory.wrap((ResultSet) o, cstmt, connectionObject);
		}
		return o;
	}

	public Object getObject(String parameterName, Map<String, Class<?>> map)
			throws SQLException {
		final Object o = cstmt.getObject(parameterName, map);
		if (o instanceof ResultSet) {
			return WrapperFactory.wrap((ResultSet) o, cstmt, connectionObject);
		}
		return o;
	}

	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		// The null here is what gets recorded for the parameter. sqlType goes only to the driver.
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterIndex, null);
		cstmt.setNull(parameterIndex, sqlType);
	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		// Primitives are boxed because ProfileSQL.set takes an Object.
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterIndex, Byte.valueOf(x));
		cstmt.setByte(parameterIndex, x);
	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		ProfileSQL
				.set(cstmt, _j5_jf_param_, parameterIndex, Boolean.valueOf(x));
		cstmt.setBoolean(parameterIndex, x);
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		ProfileSQL
				.set(cstmt, _j5_jf_param_, parameterIndex, Short.valueOf(x));
		cstmt.setShort(parameterIndex, x);
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterIndex, Integer.valueOf(x));
		cstmt.setInt(parameterIndex, x);
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterIndex, Float.valueOf(x));
		cstmt.setFloat(parameterIndex, x);
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterIndex, Long.valueOf(x));
		cstmt.setLong(parameterIndex, x);
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterIndex, Double.valueOf(x));
		cstmt.setDouble(parameterIndex, x);
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x)
			throws SQLException {
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterIndex, x);
		cstmt.setBigDecimal(parameterIndex, x);
	}

	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterIndex, x);
		cstmt.setBlob(parameterIndex, x);
	}

	public void setClob(int parameterIndex, Clob x) throws SQLException {
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterIndex, x);
		cstmt.setClob(parameterIndex, x);
	}

	public void setDate(int parameterIndex, Date x) throws SQLException {
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterIndex, x);
		cstmt.setDate(parameterIndex, x);
	}

	public void setTime(int parameterIndex, Time x) throws SQLException {
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterIndex, x);
		cstmt.setTime(parameterIndex, x);
	}

	public void setString(int parameterIndex, String x) throws SQLException {
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterIndex, x);
		cstmt.setString(parameterIndex, x);
	}

	public void setObject(int parameterIndex, Object x) throws SQLException {
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterIndex, x);
		cstmt.setObject(parameterIndex, x);
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType)
			throws SQLException {
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterIndex, x);
		cstmt.setObject(parameterIndex, x, targetSqlType);
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType,
			int scale) throws SQLException {
		// The value is recorded before the reflective call, so it is recorded even when the driver
		// lacks this method and invoke throws.
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterIndex, x);
		invoke("JDK6-SQL ", "setObject", 
				new Class<?>[] { int.class, Object.class, int.class, int.class },
				new Object[] { parameterIndex, x, targetSqlType, scale });
	}

	public void clearParameters() throws SQLException {
		// The ProfileSQL record is cleared before the driver's parameters, matching the order of
		// the set methods.
		ProfileSQL.clear(cstmt, _j5_jf_param_);
		cstmt.clearParameters();
	}

	public void setNString(int parameterIndex, String value)
			throws SQLException {
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterIndex, value);
		// Reached through invoke, so a driver without setNString(int, String) raises an
		// SQLException instead of failing at link time.
		invoke("JDK6-SQL ", "setNString",
				new Class<?>[] { int.class, String.class },
				new Object[] { parameterIndex, value });
	}
	
	public void setNString(String parameterName, String value) throws SQLException {
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, value);
		// The named form also uses invoke. The value is recorded under the parameter name instead
		// of an index.
		invoke("JDK6-SQL ", "setNString",
				new Class<?>[] { String.class, String.class }, new Object[] { parameterName, value });
	}

	// Calls the driver method by reflection so drivers lacking it fail with an SQLException
	private Object invoke(String jdk, String target,
			Class<?>[] parameterTypes, Object[] objects)
			throws SQLException {
		// Returns the driver method's result, which is null for the void setters that use this.
		// getMethod finds only public methods of the driver's runtime class.
		Object value = null;
		try {
			Method method = cstmt.getClass().getMethod(target, parameterTypes);
			value = method.invoke(cstmt, objects);
		} catch (Throwable thr) {
			// Every Throwable is caught, including lookup failures, access errors and exceptions
			// thrown by the driver method itself.
			throw throwable(jdk, target, thr);
		}

		return value;
	}

	private SQLException throwable(String jdk, String target, Throwable thr)
			throws SQLException {
		// Each failure is logged with the same code. The message joins the prefix, the method name
		// and the exception text; for example, the prefix "JDK6-SQL " and target "setNString" give
		// "JDK6-SQL setNString : " followed by the exception text.
		String errNo = "B010";
		Logger.info(errNo, jdk + target + " : " + thr.toString(), 300);
		SQLException sqlException = null;
		// If the driver method itself threw an SQLException, that exception is returned unchanged
		// so callers see the driver's SQL state and error code.
		if (thr instanceof InvocationTargetException) {
			Throwable inner = ((InvocationTargetException) thr)
					.getTargetException();
			if (inner instanceof SQLException)
				sqlException = (SQLException) inner;
		}
		// Any other cause, such as NoSuchMethodException, becomes a new SQLException carrying only
		// the exception's text. The exception is returned, not thrown, so the caller performs the
		// throw.
		if (sqlException == null)
			sqlException = new SQLException(thr.toString());
		return sqlException;
	}

	public void setURL(String parameterName, URL val) throws SQLException {
		// Named-parameter setters record the value under the parameter name, using the same
		// ProfileSQL.set pattern as the index-based setters.
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, val);
		cstmt.setURL(parameterName, val);
	}

	public void setNull(String parameterName, int sqlType) throws SQLException {
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, null);
		cstmt.setNull(parameterName, sqlType);
	}

	public void setBoolean(String parameterName, boolean x)
			throws SQLException {
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, Boolean.valueOf(x));
		cstmt.setBoolean(parameterName, x);
	}

	public void setByte(String parameterName, byte x) throws SQLException {
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, Byte.valueOf(x));
		cstmt.setByte(parameterName, x);
	}

	public void setShort(String parameterName, short x) throws SQLException {
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, Short.valueOf(x));
		cstmt.setShort(parameterName, x);
	}

	public void setInt(String parameterName, int x) throws SQLException {
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, Integer.valueOf(x));
		cstmt.setInt(parameterName, x);
	}

	public void setLong(String parameterName, long x) throws SQLException {
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, Long.valueOf(x));
		cstmt.setLong(parameterName, x);
	}

	public void setFloat(String parameterName, float x) throws SQLException {
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, Float.valueOf(x));
		cstmt.setFloat(parameterName, x);
	}

	public void setDouble(String parameterName, double x) throws SQLException {
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, Double.valueOf(x));
		cstmt.setDouble(parameterName, x);
	}

	public void setBigDecimal(String parameterName, BigDecimal x)
			throws SQLException {
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, x);
		cstmt.setBigDecimal(parameterName, x);
	}

	public void setString(String parameterName, String x) throws SQLException {
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, x);
		cstmt.setString(parameterName, x);
	}

	public void setDate(String parameterName, Date x) throws SQLException {
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, x);
		cstmt.setDate(parameterName, x);
	}

	public void setTime(String parameterName, Time x) throws SQLException {
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, x);
		cstmt.setTime(parameterName, x);
	}

	public void setTimestamp(String parameterName, Timestamp x)
			throws SQLException {
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, x);
		cstmt.setTimestamp(parameterName, x);
	}

	public void setObject(String parameterName, Object x) throws SQLException {
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, x);
		cstmt.setObject(parameterName, x);
	}

	public void setObject(String parameterName, Object x, int targetSqlType,
			int scale) throws SQLException {
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, x);
		cstmt.setObject(parameterName, x, targetSqlType, scale);
	}

	public void setObject(String parameterName, Object x, int targetSqlType)
			throws SQLException {
		ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, x);
		cstmt.setObject(parameterName, x, targetSqlType);
	}

	public boolean execute() throws SQLException {
		// The parameterless execute methods pass _j5_jf_param_ to start, while the variants that
		// take their own SQL pass the SQL text instead.
		final Object stat = ProfileSQL.start(this, (byte) 7,
				_j5_jf_param_);
		boolean result;
		SQLException exc = null;
		try {
			result = cstmt.execute();
			// commitChecker is notified only after the driver call returns normally. A failed
			// execution skips it.
			commitChecker.begin(this.sql);
		} catch (SQLException e) {
			// Only SQLException is recorded for ProfileSQL.end. A runtime exception still runs the
			// finally block, but end then receives null.
			exc = e;
			throw e;
		} finally {
			// end runs on both success and failure, so every start is matched.
			ProfileSQL.end(stat, connectionObject.dbSessionId, exc);
		}
		return result;
	}

	public boolean execute(String sql) throws SQLException {
		final Object stat = ProfileSQL.start(this, (byte) 3, sql);
		boolean result;
		SQLException exc = null;
		// sql is replaced before the driver runs, so even a failed statement leaves its text in
		// the field.
		this.sql = sql;
		try {
			result = cstmt.execute(sql);
			commitChecker.begin(this.sql);
		} catch (SQLException e) {
			exc = e;
			throw e;
		} finally {
			ProfileSQL.end(stat, connectionObject.dbSessionId, exc);
		}
		return result;
	}

	public boolean execute(String sql, int autoGeneratedKeys)
			throws SQLException {
		final Object stat = ProfileSQL.start(this, (byte) 3, sql);
		boolean result;
		SQLException exc = null;
		this.sql = sql;
		try {
			result = cstmt.execute(sql, autoGeneratedKeys);
			commitChecker.begin(this.sql);
		} catch (SQLException e) {
			exc = e;
			throw e;
		} finally {
			ProfileSQL.end(stat, connectionObject.dbSessionId, exc);
		}
		return result;
	}

	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		final Object stat = ProfileSQL.start(this, (byte) 3, sql);
		boolean result;
		SQLException exc = null;
		this.sql = sql;
		try {
			result = cstmt.execute(sql, columnIndexes);
			commitChecker.begin(this.sql);
		} catch (SQLException e) {
			exc = e;
			throw e;
		} finally {
			ProfileSQL.end(stat, connectionObject.dbSessionId, exc);
		}
		return result;
	}
	
	public boolean execute(String sql, String columnNames[]) throws SQLException {
		final Object stat = ProfileSQL.start(this, (byte) 3, sql);
		boolean result;
		SQLException exc = null;
		this.sql = sql;
		try {
			result = cstmt.execute(sql, columnNames);
			commitChecker.begin(this.sql);
		} catch (SQLException e) {
			exc = e;
			throw e;
		} finally {
			ProfileSQL.end(stat, connectionObject.dbSessionId, exc);
		}
		return result;
	}

	public ResultSet executeQuery() throws SQLException {
		final Object stat = ProfileSQL.start(this,
				(byte) 5, _j5_jf_param_);
		ResultSet rs = null;
		SQLException exc = null;
		// Unlike the execute and update methods, queries do not notify commitChecker.
		try {
			rs = cstmt.executeQuery();
			// Wrapping happens inside the try, so an SQLException thrown by wrap is also passed to
			// ProfileSQL.end.
			return WrapperFactory.wrap(rs, cstmt, connectionObject);
		} catch (SQLException e) {
			exc = e;
			throw e;
		} finally {
			ProfileSQL.end(stat, connectionObject.dbSessionId, exc);
		}
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		final Object stat = ProfileSQL.start(this, (byte) 1,
				sql);
		ResultSet rs = null;
		SQLException exc = null;
		this.sql = sql;
		try {
			rs = cstmt.executeQuery(sql);
			return WrapperFactory.wrap(rs, cstmt, connectionObject);
		} catch (SQLException e) {
			exc = e;
			throw e;
		} finally {
			ProfileSQL.end(stat, connectionObject.dbSessionId, exc);
		}
	}

	public int executeUpdate(String sql) throws SQLException {
		final Object stat = ProfileSQL.start(this, (byte) 2,
				sql);
		int result;
		SQLException exc = null;
		this.sql = sql;
		try {
			result = cstmt.executeUpdate(sql);
			commitChecker.begin(this.sql);
		} catch (SQLException e) {
			exc = e;
			throw e;
		} finally {
			ProfileSQL.end(stat, connectionObject.dbSessionId, exc);
		}
		return result;
	}

	public int executeUpdate(String sql, int autoGeneratedKeys)
			throws SQLException {
		final Object stat = ProfileSQL.start(this, (byte) 2,
				sql);
		int result;
		SQLException exc = null;
		this.sql = sql;
		try {
			result = cstmt.executeUpdate(sql, autoGeneratedKeys);
			commitChecker.begin(this.sql);
		} catch (SQLException e) {
			exc = e;
			throw e;
		} finally {
			ProfileSQL.end(stat, connectionObject.dbSessionId, exc);
		}
		return result;
	}

	public int executeUpdate(String sql, int[] columnIndexes)
			throws SQLException {
		// Both array overloads share one private path. A null array here leaves both arguments
		// null.
		return executeUpdate(sql, columnIndexes, null);
	}

	public int executeUpdate(String sql, String[] columnNames)
			throws SQLException {
		return executeUpdate(sql, null, columnNames);
	}

	private int executeUpdate(String sql, int[] columnIndexes,
			String[] columnNames) throws SQLException {
		final Object stat = ProfileSQL.start(this, (byte) 2,
				sql);
		int result = 0;
		SQLException exc = null;
		this.sql = sql;
		try {
			// If both arrays are null, no driver call is made, and 0 is returned after
			// commitChecker.begin still runs.
			if (columnIndexes != null)
				result = cstmt.executeUpdate(sql, columnIndexes);
			else if (columnNames != null)
				result = cstmt.executeUpdate(sql, columnNames);
			commitChecker.begin(this.sql);
		} catch (SQLException e) {
			exc = e;
			throw e;
		} finally {
			ProfileSQL.end(stat, connectionObject.dbSessionId, exc);
		}
		return result;
	}

	public int executeUpdate() throws SQLException {
		final Object stat = ProfileSQL.start(this,
				(byte) 6, _j5_jf_param_);
		int result;
		SQLException exc = null;
		try {
			result = cstmt.executeUpdate();
			// The parameterless forms call begin with no argument, while the SQL-string forms pass
			// this.sql.
			commitChecker.begin();
		} catch (SQLException e) {
			exc = e;
			throw e;
		} finally {
			ProfileSQL.end(stat, connectionObject.dbSessionId, exc);
		}
		return result;
	}

	public void addBatch(String sql) throws SQLException {
		// The batched SQL text is stored, passed to ProfileSQL and passed to commitChecker, but
		// the driver's addBatch runs before commitChecker.setSql. If the driver rejects the text,
		// commitChecker is not updated.
		this.sql = sql;
		ProfileSQL.setSql(this, _j5_jf_param_, sql);
		cstmt.addBatch(sql);
		commitChecker.setSql(this.sql);
	}

	public int[] executeBatch() throws SQLException {
		final Object stat = ProfileSQL.start(this,
				(byte) 4, _j5_jf_param_);
		int[] result;
		SQLException exc = null;
		try {
			result = cstmt.executeBatch();
			// A batch counts as one execution for commitChecker, whatever number of statements it
			// held.
			commitChecker.begin();
		} catch (SQLException e) {
			exc = e;
			throw e;
		} finally {
			ProfileSQL.end(stat, connectionObject.dbSessionId, exc);
		}
		return result;
	}

	/**
	 * Declared late but set by init. It is the typed target of nearly every forwarded call.
	 */
	private CallableStatement cstmt;

	/**
	 * Read only by getConnection.
	 */
	private Connection connection;

	public ResultSet getResultSet() throws SQLException {
		final ResultSet rs = cstmt.getResultSet();
		// A null result set from the driver is also passed to WrapperFactory.wrap.
		return WrapperFactory.wrap(rs, cstmt, connectionObject);
	}

	public int getMaxFieldSize() throws SQLException {
		return cstmt.getMaxFieldSize();
	}

	public void setMaxFieldSize(int max) throws SQLException {
		cstmt.setMaxFieldSize(max);
	}

	public int getMaxRows() throws SQLException {
		return cstmt.getMaxRows();
	}

	public void setMaxRows(int max) throws SQLException {
		cstmt.setMaxRows(max);
	}

	public void setEscapeProcessing(boolean enable) throws SQLException {
		cstmt.setEscapeProcessing(enable);
	}

	public int getQueryTimeout() throws SQLException {
		return cstmt.getQueryTimeout();
	}

	public void setQueryTimeout(int seconds) throws SQLException {
		cstmt.setQueryTimeout(seconds);
	}

	public void cancel() throws SQLException {
		cstmt.cancel();
	}

	public SQLWarning getWarnings() throws SQLException {
		return cstmt.getWarnings();
	}

	public void clearWarnings() throws SQLException {
		cstmt.clearWarnings();
	}

	public void setCursorName(String name) throws SQLException {
		cstmt.setCursorName(name);
	}

	public int getUpdateCount() throws SQLException {
		return cstmt.getUpdateCount();
	}



	public boolean getMoreResults() throws SQLException {
		return cstmt.getMoreResults();
	}

	public void setFetchDirection(int direction) throws SQLException {
		cstmt.setFetchDirection(direction);
	}

	public int getFetchDirection() throws SQLException {
		return cstmt.getFetchDirection();
	}

	public void setFetchSize(int rows) throws SQLException {
		cstmt.setFetchSize(rows);
	}

	public int getFetchSize() throws SQLException {
		return cstmt.getFetchSize();
	}

	public int getResultSetConcurrency() throws SQLException {
		return cstmt.getResultSetConcurrency();
	}

	public int getResultSetType() throws SQLException {
		return cstmt.getResultSetType();
	}

	public void clearBatch() throws SQLException {
		cstmt.clearBatch();
	}

	public Connection getConnection() throws SQLException {
		// The connection comes from WrapperFactory, given both the driver statement and the
		// connection stored by init.
		return WrapperFactory.getParentConnection(cstmt, connection);
	}
	

	public boolean getMoreResults(int current) throws SQLException {
		return cstmt.getMoreResults(current);
	}

	public ResultSet getGeneratedKeys() throws SQLException {
		// Returned directly from the driver, without WrapperFactory.wrap, unlike getResultSet and
		// the query methods.
		return cstmt.getGeneratedKeys();
	}

	public int getResultSetHoldability() throws SQLException {
		return cstmt.getResultSetHoldability();
	}

	public void setBytes(int parameterIndex, byte x[]) throws SQLException {
		// From here on, the setters forward straight to the driver without calling ProfileSQL.set,
		// so these values are not recorded.
		cstmt.setBytes(parameterIndex, x);
	}

	public void setTimestamp(int parameterIndex, Timestamp x)
			throws SQLException {
		cstmt.setTimestamp(parameterIndex, x);
	}

	public void setAsciiStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		cstmt.setAsciiStream(parameterIndex, x, length);
	}

	@Deprecated
	public void setUnicodeStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		cstmt.setUnicodeStream(parameterIndex, x, length);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		cstmt.setBinaryStream(parameterIndex, x, length);
	}

	public void addBatch() throws SQLException {
		// The parameterless addBatch does not call ProfileSQL or commitChecker. Only executeBatch
		// reports the batch.
		cstmt.addBatch();
	}

	public void setCharacterStream(int parameterIndex, Reader reader, int length)
			throws SQLException {
		cstmt.setCharacterStream(parameterIndex, reader, length);
	}

	public void setRef(int i, Ref x) throws SQLException {
		cstmt.setRef(i, x);
	}

	public void setArray(int i, Array x) throws SQLException {
		cstmt.setArray(i, x);
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return cstmt.getMetaData();
	}

	public void setDate(int parameterIndex, Date x, Calendar cal)
			throws SQLException {
		cstmt.setDate(parameterIndex, x, cal);
	}

	public void setTime(int parameterIndex, Time x, Calendar cal)
			throws SQLException {
		cstmt.setTime(parameterIndex, x, cal);
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
			throws SQLException {
		cstmt.setTimestamp(parameterIndex, x, cal);
	}

	public void setNull(int paramIndex, int sqlType, String typeName)
			throws SQLException {
		// typeName is forwarded unchanged for user-defined or reference SQL types.
		cstmt.setNull(paramIndex, sqlType, typeName);
	}

	
	public void setURL(int parameterIndex, URL x) throws SQLException {
		cstmt.setURL(parameterIndex, x);
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		return cstmt.getParameterMetaData();
	}



}
