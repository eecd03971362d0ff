/*
 * Wraps a driver PreparedStatement so each call reaches it after ProfileSQL hooks run. init must
 * come first: it stores the statement, SQL text, connection, CommitChecker and ConnectionObject,
 * then reports prepare and open. Parameter setters and clearParameters record values through
 * ProfileSQL before forwarding, and every execute variant brackets the driver call with
 * ProfileSQL.start and end, handing end any SQLException. After a successful call most variants
 * notify the CommitChecker, and query results come back through WrapperFactory.wrap. close and
 * finalize report the statement's end, and the closed flag keeps finalize from reporting a
 * statement already closed.
 */
package aries.runtime.wrap;

import aries.base.WrapperFactory;
import aries.base.profile.ProfileSQL;
import aries.base.sql.CommitChecker;
import aries.base.sql.ConnectionObject;
import aries.base.sql.IPreparedStatementJWP;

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
     * Holds the same driver statement as pstmt, set in init; this field is public, while pstmt
     * stays private for this class's own calls.
     */
    public Object inner;
    /**
     * Passed as it stands to every ProfileSQL parameter, prepare and start call; this class never
     * assigns it, so it holds whatever was placed in it before init.
     */
    public Object _j5_jf_param_;
    /**
     * Passed to stmtOpen, stmtClose and the unclosed check in finalize; this class never assigns
     * it either.
     */
    public Object _j5_jf_leak_;

    /**
     * Notified after each successful execute, executeBatch or executeUpdate, and given the SQL
     * from addBatch(String); it is null until init, so executing before init throws
     * NullPointerException.
     */
    protected CommitChecker commitChecker = null;
    /**
     * Set true by close before the driver close runs and reset to false by init; finalize reads it
     * to decide whether to report the statement as left open.
     */
    protected boolean closed = false;
    /**
     * Set by init and replaced by each execute, executeQuery or executeUpdate that takes a SQL
     * string, so a later execute() hands the CommitChecker the most recent text.
     */
    protected String sql = null;
    
    /**
     * Its dbSessionId is read in the finally block of every execute path, so init must set it
     * before any execution.
     */
    protected ConnectionObject connectionObject = null;
    private PreparedStatement pstmt;
    /**
     * Kept only to pass to WrapperFactory.getParentConnection.
     */
    private Connection connection;

    /**
     * Must run before any other method, since every delegating call goes through pstmt; calling it
     * again rebinds the wrapper and marks it open. The prepare and open reports come last, after
     * all fields are set.
     */
    @Override
    public void init(final PreparedStatement pstmt,
                     final String sql,
                     final Connection connection,
                     final CommitChecker commitChecker,
                     final ConnectionObject connectionObject) {
        this.inner = pstmt;
        this.pstmt = pstmt;
        this.sql = sql;

        closed = false;
        this.connection = connection;
        this.commitChecker = commitChecker;
        
        this.connectionObject = connectionObject;
        ProfileSQL.prepare(this, this._j5_jf_param_, sql);
        ProfileSQL.stmtOpen(this, this._j5_jf_leak_);
    }
    
    /**
     * Runs at garbage collection: an unclosed statement is reported as auto-closed and then
     * checked as a leak. super.finalize sits in finally so it runs even if a report throws, and
     * the driver statement is not closed here.
     */
    @Override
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
     * The close is reported and closed is set before the driver close, so even if pstmt.close
     * throws, finalize will not report this statement as unclosed.
     */
    @Override
    public void close() throws SQLException {
        
        ProfileSQL.stmtClose(this, this._j5_jf_leak_);
        this.closed = true;
        pstmt.close();
    }

    /**
     * Each setter records the value before forwarding, so the value is kept even when the driver
     * then rejects it; for example setInt(2, 42) records 42 for index 2, then calls
     * pstmt.setInt(2, 42). Here null is recorded and sqlType reaches only the driver.
     */
    @Override
    public void setNull(final int parameterIndex, final int sqlType) throws SQLException {
        
        ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, null);
        pstmt.setNull(parameterIndex, sqlType);
    }

    @Override
    public void setByte(final int parameterIndex, final byte x) throws SQLException {
        
        ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, x);
        pstmt.setByte(parameterIndex, x);
    }

    @Override
    public void setBoolean(final int parameterIndex, final boolean x) throws SQLException {
        
        ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, x);
        pstmt.setBoolean(parameterIndex, x);
    }

    @Override
    public void setShort(final int parameterIndex, final short x) throws SQLException {
        
        ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, x);
        pstmt.setShort(parameterIndex, x);
    }

    @Override
    public void setInt(final int parameterIndex, final int x) throws SQLException {
        
        ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, x);
        pstmt.setInt(parameterIndex, x);
    }

    @Override
    public void setFloat(final int parameterIndex, final float x) throws SQLException {
        
        ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, x);
        pstmt.setFloat(parameterIndex, x);
    }

    @Override
    public void setLong(final int parameterIndex, final long x) throws SQLException {
        
        ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, x);
        pstmt.setLong(parameterIndex, x);
    }

    @Override
    public void setDouble(final int parameterIndex, final double x) throws SQLException {
        
        ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, x);
        pstmt.setDouble(parameterIndex, x);
    }

    @Override
    public void setBigDecimal(final int parameterIndex, final BigDecimal x) throws SQLException {
        
        ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, x);
        pstmt.setBigDecimal(parameterIndex, x);
    }

    @Override
    public void setBlob(final int parameterIndex, final Blob x) throws SQLException {

        ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, x);
        pstmt.setBlob(parameterIndex, x);
    }

    @Override
    public void setClob(final int parameterIndex, final Clob x) throws SQLException {

        ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, x);
        pstmt.setClob(parameterIndex, x);
    }

    @Override
    public void setDate(final int parameterIndex, final Date x) throws SQLException {
        
        ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, x);
        pstmt.setDate(parameterIndex, x);
    }

    @Override
    public void setTime(final int parameterIndex, final Time x) throws SQLException {
        
        ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, x);
        pstmt.setTime(parameterIndex, x);
    }

    @Override
    public void setString(final int parameterIndex, final String x) throws SQLException {
        
        ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, x);
        pstmt.setString(parameterIndex, x);
    }

    @Override
    public void setObject(final int parameterIndex, final Object x) throws SQLException {
        
        ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, x);
        pstmt.setObject(parameterIndex, x);
    }

    /**
     * Only the value is recorded; targetSqlType goes to the driver alone.
     */
    @Override
    public void setObject(final int parameterIndex, final Object x, final int targetSqlType) throws SQLException {
        
        ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, x);
        pstmt.setObject(parameterIndex, x, targetSqlType);
    }

    /**
     * The recorded values are cleared before the driver's, keeping the profile's view in step with
     * the statement.
     */
    @Override
    public void clearParameters() throws SQLException {
        
        ProfileSQL.clear(this.pstmt, this._j5_jf_param_);
        pstmt.clearParameters();
    }

    /**
     * As in the other setObject overloads, targetSqlType and scaleOrLength reach only the driver.
     */
    @Override
    public void setObject(final int parameterIndex, final Object x, final int targetSqlType, final int scaleOrLength)
        throws SQLException {
        
        ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, x);
        pstmt.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
    }

    @Override
    public void setNString(final int parameterIndex, final String value) throws SQLException {
        
        ProfileSQL.set(this.pstmt, this._j5_jf_param_, parameterIndex, value);
        pstmt.setNString(parameterIndex, value);
    }

    /**
     * start returns a token that end takes in finally, so end runs on success and failure alike;
     * exc carries a SQLException to end and stays null on success or when an unchecked exception
     * escapes. The CommitChecker gets the stored sql only after the driver call returns.
     */
    @Override
    public boolean execute() throws SQLException {
        
        final Object stat = ProfileSQL.start(this, (byte) 7, this._j5_jf_param_);
        final boolean result;
        SQLException exc = null;
        try {
            result = pstmt.execute();
            commitChecker.begin(sql);
        } catch (SQLException e) {
            exc = e;
            throw e;
        } finally {
            ProfileSQL.end(stat, connectionObject.dbSessionId, exc);
        }
        return result;
    }

    /**
     * The new SQL replaces the stored text before the driver runs, so the field changes even if
     * execution fails, and start receives the parameter object rather than the string, unlike
     * executeQuery(String) and executeUpdate(String).
     */
    @Override
    public boolean execute(final String sql) throws SQLException {
        
        final Object stat = ProfileSQL.start(this, (byte) 7, this._j5_jf_param_);
        this.sql = sql;
        final boolean result;
        SQLException exc = null;
        try {
            result = pstmt.execute(sql);
            commitChecker.begin(sql);
        } catch (SQLException e) {
            exc = e;
            throw e;
        } finally {
            ProfileSQL.end(stat, connectionObject.dbSessionId, exc);
        }
        return result;
    }

    @Override
    public boolean execute(final String sql, final int autoGeneratedKeys) throws SQLException {
        
        final Object stat = ProfileSQL.start(this, (byte) 7, this._j5_jf_param_);
        this.sql = sql;
        final boolean result;
        SQLException exc = null;
        try {
            result = pstmt.execute(sql, autoGeneratedKeys);
            commitChecker.begin(sql);
        } catch (SQLException e) {
            exc = e;
            throw e;
        } finally {
            ProfileSQL.end(stat, connectionObject.dbSessionId, exc);
        }
        return result;
    }

    @Override
    public boolean execute(final String sql, final int[] columnIndexes) throws SQLException {
        
        final Object stat = ProfileSQL.start(this, (byte) 7, this._j5_jf_param_);
        this.sql = sql;
        final boolean result;
        SQLException exc = null;
        try {
            result = pstmt.execute(sql, columnIndexes);
            commitChecker.begin(sql);
        } catch (SQLException e) {
            exc = e;
            throw e;
        } finally {
            ProfileSQL.end(stat, connectionObject.dbSessionId, exc);
        }
        return result;
    }

    @Override
    public boolean execute(final String sql, final String[] columnNames) throws SQLException {
        
        final Object stat = ProfileSQL.start(this, (byte) 7, this._j5_jf_param_);
        this.sql = sql;
        final boolean result;
        SQLException exc = null;
        try {
            result = pstmt.execute(sql, columnNames);
            commitChecker.begin(sql);
        } catch (SQLException e) {
            exc = e;
            throw e;
        } finally {
            ProfileSQL.end(stat, connectionObject.dbSessionId, exc);
        }
        return result;
    }

    /**
     * The result set is returned wrapped with the driver statement and ConnectionObject, and end
     * still runs in finally after the wrap. Unlike execute and executeUpdate, neither executeQuery
     * variant calls the CommitChecker.
     */
    @Override
    public ResultSet executeQuery() throws SQLException {
        
        final Object stat = ProfileSQL.start(this, (byte) 5, this._j5_jf_param_);
        final ResultSet rs;
        SQLException exc = null;
        try {
            rs = pstmt.executeQuery();
            return WrapperFactory.wrap(rs, pstmt, connectionObject);
        } catch (SQLException e) {
            exc = e;
            throw e;
        } finally {
            ProfileSQL.end(stat, connectionObject.dbSessionId, exc);
        }
    }

    /**
     * This variant passes the SQL string itself to start instead of the parameter object, and
     * stores it as the statement's SQL before the driver call, so the field is updated even when
     * the query fails.
     */
    @Override
    public ResultSet executeQuery(final String sql) throws SQLException {
        
        final Object stat = ProfileSQL.start(this, (byte) 1, sql);
        final ResultSet rs;
        SQLException exc = null;
        this.sql = sql;
        try {
            rs = pstmt.executeQuery(sql);
            return WrapperFactory.wrap(rs, pstmt, connectionObject);
        } catch (SQLException e) {
            exc = e;
            throw e;
        } finally {
            ProfileSQL.end(stat, connectionObject.dbSessionId, exc);
        }
    }

    /**
     * Forwarded with no profile or CommitChecker call; only the form taking SQL records anything.
     */
    @Override
    public void addBatch() throws SQLException {
        
        pstmt.addBatch();
    }

    /**
     * The SQL is recorded with ProfileSQL before the driver call and passed to the CommitChecker
     * after it, but the stored sql field is left unchanged.
     */
    @Override
    public void addBatch(final String sql) throws SQLException {
        
        ProfileSQL.setSql(this, this._j5_jf_param_, sql);
        
        pstmt.addBatch(sql);
        commitChecker.setSql(sql);
    }

    /**
     * begin is called with no SQL argument after the batch runs, as in executeUpdate().
     */
    @Override
    public int[] executeBatch() throws SQLException {
        
        final Object stat = ProfileSQL.start(this, (byte) 4, this._j5_jf_param_);
        final int[] result;
        SQLException exc = null;
        try {
            result = pstmt.executeBatch();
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
     * begin takes no argument here, whereas execute() passes the stored sql.
     */
    @Override
    public int executeUpdate() throws SQLException {
        
        final Object stat = ProfileSQL.start(this, (byte) 6, this._j5_jf_param_);
        final int result;
        SQLException exc = null;
        try {
            result = pstmt.executeUpdate();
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
     * As in executeQuery(String), start receives the SQL string rather than the parameter object,
     * and the stored sql is replaced before the driver runs.
     */
    @Override
    public int executeUpdate(final String sql) throws SQLException {
        
        final Object stat = ProfileSQL.start(this, (byte) 2, sql);
        final int result;
        SQLException exc = null;
        this.sql = sql;
        try {
            result = pstmt.executeUpdate(sql);
            commitChecker.begin(sql);
        } catch (SQLException e) {
            exc = e;
            throw e;
        } finally {
            ProfileSQL.end(stat, connectionObject.dbSessionId, exc);
        }
        return result;
    }

    @Override
    public int executeUpdate(final String sql, final int autoGeneratedKeys) throws SQLException {
        
        final Object stat = ProfileSQL.start(this, (byte) 2, sql);
        final int result;
        SQLException exc = null;
        this.sql = sql;
        try {
            result = pstmt.executeUpdate(sql, autoGeneratedKeys);
            commitChecker.begin(sql);
        } catch (SQLException e) {
            exc = e;
            throw e;
        } finally {
            ProfileSQL.end(stat, connectionObject.dbSessionId, exc);
        }
        return result;
    }

    @Override
    public int executeUpdate(final String sql, final int[] columnIndexes) throws SQLException {
        
        final Object stat = ProfileSQL.start(this, (byte) 2, sql);
        final int result;
        SQLException exc = null;
        this.sql = sql;
        try {
            result = pstmt.executeUpdate(sql, columnIndexes);
            commitChecker.begin(sql);
        } catch (SQLException e) {
            exc = e;
            throw e;
        } finally {
            ProfileSQL.end(stat, connectionObject.dbSessionId, exc);
        }
        return result;
    }

    @Override
    public int executeUpdate(final String sql, final String[] columnNames) throws SQLException {
        
        final Object stat = ProfileSQL.start(this, (byte) 2, sql);
        final int result;
        SQLException exc = null;
        this.sql = sql;
        try {
            result = pstmt.executeUpdate(sql, columnNames);
            commitChecker.begin(sql);
        } catch (SQLException e) {
            exc = e;
            throw e;
        } finally {
            ProfileSQL.end(stat, connectionObject.dbSessionId, exc);
        }
        return result;
    }
    
    /**
     * The current result set is wrapped the same way as in executeQuery, so callers get a wrapper
     * by either route.
     */
    @Override
    public ResultSet getResultSet() throws SQLException {
        final ResultSet rs = this.pstmt.getResultSet();
        return WrapperFactory.wrap(rs, this.pstmt, this.connectionObject);
    }

    /**
     * This getter and the statement settings below forward straight to the driver statement with
     * no profiling.
     */
    @Override
    public int getMaxFieldSize() throws SQLException {
        
        return pstmt.getMaxFieldSize();
    }

    @Override
    public void setMaxFieldSize(final int max) throws SQLException {
        
        pstmt.setMaxFieldSize(max);
    }

    @Override
    public int getMaxRows() throws SQLException {
        
        return pstmt.getMaxRows();
    }

    @Override
    public void setMaxRows(final int max) throws SQLException {
        
        pstmt.setMaxRows(max);
    }

    @Override
    public void setEscapeProcessing(final boolean enable) throws SQLException {
        
        pstmt.setEscapeProcessing(enable);
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        
        return pstmt.getQueryTimeout();
    }

    @Override
    public void setQueryTimeout(final int seconds) throws SQLException {
        
        pstmt.setQueryTimeout(seconds);
    }

    @Override
    public void cancel() throws SQLException {
        
        pstmt.cancel();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        
        return pstmt.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        
        pstmt.clearWarnings();
    }

    @Override
    public void setCursorName(final String name) throws SQLException {
        
        pstmt.setCursorName(name);
    }

    @Override
    public int getUpdateCount() throws SQLException {
        
        return pstmt.getUpdateCount();
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        
        return pstmt.getMoreResults();
    }

    @Override
    public void setFetchDirection(final int direction) throws SQLException {
        
        pstmt.setFetchDirection(direction);
    }

    @Override
    public int getFetchDirection() throws SQLException {
        
        return pstmt.getFetchDirection();
    }

    @Override
    public void setFetchSize(final int rows) throws SQLException {
        
        pstmt.setFetchSize(rows);
    }

    @Override
    public int getFetchSize() throws SQLException {
        
        return pstmt.getFetchSize();
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        
        return pstmt.getResultSetConcurrency();
    }

    @Override
    public int getResultSetType() throws SQLException {
        
        return pstmt.getResultSetType();
    }

    @Override
    public void clearBatch() throws SQLException {
        
        pstmt.clearBatch();
    }

    /**
     * Returns what WrapperFactory.getParentConnection yields for the driver statement and the
     * connection stored by init, rather than asking pstmt directly.
     */
    @Override
    public Connection getConnection() throws SQLException {
        
        return WrapperFactory.getParentConnection(pstmt, connection);
    }

    /**
     * Before init pstmt is null, so the class name is returned instead of throwing.
     */
    @Override
    public String toString() {
        
        return pstmt == null ? getClass().getName() : pstmt.toString();
    }

    @Override
    public boolean getMoreResults(final int current) throws SQLException {
        
        return pstmt.getMoreResults(current);
    }

    /**
     * The key result set comes straight from the driver, without the WrapperFactory wrap used by
     * getResultSet and executeQuery.
     */
    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        
        return pstmt.getGeneratedKeys();
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        
        return pstmt.getResultSetHoldability();
    }
}
