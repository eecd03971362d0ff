package aries.runtime.wrap;

import aries.base.WrapperFactory;
import aries.base.log.Logger;
import aries.base.profile.ProfileSQL;
import aries.base.sql.CommitChecker;
import aries.base.sql.ConnectionObject;
import aries.base.sql.ConnectionObjectTrace;
import aries.base.sql.IConnectionJWP;
import aries.lang.profile.PiDbMessage;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Template of the wrapper of a JDBC Connection: profiles its open, close, commit and rollback, gives the
 * thread the connection's {@link ConnectionObject}, wraps its statements, reports work neither committed
 * nor rolled back at close and a connection never closed.
 */
public class ConnectionJWP implements IConnectionJWP {

    public Object inner;
    public Object _j5_jf_leak_;

    protected CommitChecker commitChecker = null;
    protected boolean closed = false;
    protected ConnectionObject connectionObject = null;
    /** whether the connection is reported when it is collected without being closed */
    protected boolean alias = true;
    protected String name = null;
    private Connection connection;

    @Override
    public void init(final Connection connection, final boolean alias, final String name, final PiDbMessage dbMessage) {
        this.inner = connection;
        this.connection = connection;
        this.alias = alias;
        this.name = name;

        closed = false;
        this.commitChecker = new CommitChecker();
        this.connectionObject = ConnectionObjectTrace.allocate(connection);
        if (connectionObject.dbName == null && name != null && !name.isEmpty()) {
            connectionObject.dbName = name;
        }
        if (connectionObject.dbSessionId == -1) {
            connectionObject.dbSessionId = ConnectionObjectTrace.getDbSessionId(connection,
                connectionObject.className != null ? connectionObject.className : connection.getClass().getName());
        }
        ProfileSQL.connectionOpen(this, this._j5_jf_leak_, dbMessage);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (!this.closed && alias) {
                ProfileSQL.autoConnectionClose(this);
                ProfileSQL.checkConnectionUnclosed(this._j5_jf_leak_);
            }
        } finally {
            super.finalize();
        }
    }

    @Override
    public void close() throws SQLException {
        unwrapJWP();
        connection.close();
    }

    /**
     * Ends the tracing of the connection: work begun and neither committed nor rolled back is reported
     * (and rolled back when so configured), the close is profiled and the thread lets the connection go.
     */
    @Override
    public void unwrapJWP() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        if (commitChecker.isBegun() && !autoCommit()) {
            ProfileSQL.rollbackUncommitedError(this._j5_jf_leak_, commitChecker, connectionObject.dbSessionId);
            ProfileSQL.rollbackUncommitedClose(connection);
        }
        ProfileSQL.connectionClose(this, name, this._j5_jf_leak_);
        ConnectionObjectTrace.deallocate(connectionObject);
    }

    private boolean autoCommit() {
        try {
            return connection.getAutoCommit();
        } catch (SQLException e) {
            Logger.debug("B010", e);
            return true;
        }
    }

    @Override
    public Connection getOriginalConnection() {
        return connection;
    }

    @Override
    public Statement createStatement() throws SQLException {
        return WrapperFactory.wrap(connection.createStatement(), this, commitChecker, connectionObject);
    }

    @Override
    public Statement createStatement(final int resultSetType, final int resultSetConcurrency) throws SQLException {
        return WrapperFactory.wrap(connection.createStatement(resultSetType, resultSetConcurrency), this, commitChecker, connectionObject);
    }

    @Override
    public Statement createStatement(final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability) throws SQLException {
        return WrapperFactory.wrap(connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability), this, commitChecker, connectionObject);
    }

    @Override
    public PreparedStatement prepareStatement(final String sql) throws SQLException {
        return WrapperFactory.wrap(connection.prepareStatement(sql), sql, this, commitChecker, connectionObject);
    }

    @Override
    public PreparedStatement prepareStatement(final String sql, final int autoGeneratedKeys) throws SQLException {
        return WrapperFactory.wrap(connection.prepareStatement(sql, autoGeneratedKeys), sql, this, commitChecker, connectionObject);
    }

    @Override
    public PreparedStatement prepareStatement(final String sql, final int[] columnIndexes) throws SQLException {
        return WrapperFactory.wrap(connection.prepareStatement(sql, columnIndexes), sql, this, commitChecker, connectionObject);
    }

    @Override
    public PreparedStatement prepareStatement(final String sql, final String[] columnNames) throws SQLException {
        return WrapperFactory.wrap(connection.prepareStatement(sql, columnNames), sql, this, commitChecker, connectionObject);
    }

    @Override
    public PreparedStatement prepareStatement(final String sql, final int resultSetType, final int resultSetConcurrency) throws SQLException {
        return WrapperFactory.wrap(connection.prepareStatement(sql, resultSetType, resultSetConcurrency), sql, this, commitChecker, connectionObject);
    }

    @Override
    public PreparedStatement prepareStatement(final String sql, final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability) throws SQLException {
        return WrapperFactory.wrap(connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability), sql, this, commitChecker, connectionObject);
    }

    @Override
    public CallableStatement prepareCall(final String sql) throws SQLException {
        return WrapperFactory.wrap(connection.prepareCall(sql), sql, this, commitChecker, connectionObject);
    }

    @Override
    public CallableStatement prepareCall(final String sql, final int resultSetType, final int resultSetConcurrency) throws SQLException {
        return WrapperFactory.wrap(connection.prepareCall(sql, resultSetType, resultSetConcurrency), sql, this, commitChecker, connectionObject);
    }

    @Override
    public CallableStatement prepareCall(final String sql, final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability) throws SQLException {
        return WrapperFactory.wrap(connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability), sql, this, commitChecker, connectionObject);
    }

    @Override
    public void setAutoCommit(final boolean autoCommit) throws SQLException {
        connection.setAutoCommit(autoCommit);
        commitChecker.end();
        ProfileSQL.setAutoCommit(autoCommit);
    }

    @Override
    public void commit() throws SQLException {
        connection.commit();
        commitChecker.end();
        ProfileSQL.commit(connectionObject.dbSessionId);
    }

    @Override
    public void rollback() throws SQLException {
        connection.rollback();
        commitChecker.end();
        ProfileSQL.rollback(connectionObject.dbSessionId);
    }

    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        return iface.isInstance(this) ? iface.cast(this) : connection.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface) throws SQLException {
        return iface.isInstance(this) || connection.isWrapperFor(iface);
    }

    @Override
    public String toString() {
        return connection == null ? getClass().getName() : connection.toString();
    }

    @Override public void abort(final Executor executor) throws SQLException { connection.abort(executor); }
    @Override public void clearWarnings() throws SQLException { connection.clearWarnings(); }
    @Override public Array createArrayOf(final String typeName, final Object[] elements) throws SQLException { return connection.createArrayOf(typeName, elements); }
    @Override public Blob createBlob() throws SQLException { return connection.createBlob(); }
    @Override public Clob createClob() throws SQLException { return connection.createClob(); }
    @Override public NClob createNClob() throws SQLException { return connection.createNClob(); }
    @Override public SQLXML createSQLXML() throws SQLException { return connection.createSQLXML(); }
    @Override public Struct createStruct(final String typeName, final Object[] attributes) throws SQLException { return connection.createStruct(typeName, attributes); }
    @Override public boolean getAutoCommit() throws SQLException { return connection.getAutoCommit(); }
    @Override public String getCatalog() throws SQLException { return connection.getCatalog(); }
    @Override public Properties getClientInfo() throws SQLException { return connection.getClientInfo(); }
    @Override public String getClientInfo(final String name) throws SQLException { return connection.getClientInfo(name); }
    @Override public int getHoldability() throws SQLException { return connection.getHoldability(); }
    @Override public DatabaseMetaData getMetaData() throws SQLException { return connection.getMetaData(); }
    @Override public int getNetworkTimeout() throws SQLException { return connection.getNetworkTimeout(); }
    @Override public String getSchema() throws SQLException { return connection.getSchema(); }
    @Override public int getTransactionIsolation() throws SQLException { return connection.getTransactionIsolation(); }
    @Override public Map<String, Class<?>> getTypeMap() throws SQLException { return connection.getTypeMap(); }
    @Override public SQLWarning getWarnings() throws SQLException { return connection.getWarnings(); }
    @Override public boolean isClosed() throws SQLException { return connection.isClosed(); }
    @Override public boolean isReadOnly() throws SQLException { return connection.isReadOnly(); }
    @Override public boolean isValid(final int timeout) throws SQLException { return connection.isValid(timeout); }
    @Override public String nativeSQL(final String sql) throws SQLException { return connection.nativeSQL(sql); }
    @Override public void releaseSavepoint(final Savepoint savepoint) throws SQLException { connection.releaseSavepoint(savepoint); }
    @Override public void rollback(final Savepoint savepoint) throws SQLException { connection.rollback(savepoint); }
    @Override public void setCatalog(final String catalog) throws SQLException { connection.setCatalog(catalog); }
    @Override public void setClientInfo(final String name, final String value) throws SQLClientInfoException { connection.setClientInfo(name, value); }
    @Override public void setClientInfo(final Properties properties) throws SQLClientInfoException { connection.setClientInfo(properties); }
    @Override public void setHoldability(final int holdability) throws SQLException { connection.setHoldability(holdability); }
    @Override public void setNetworkTimeout(final Executor executor, final int milliseconds) throws SQLException { connection.setNetworkTimeout(executor, milliseconds); }
    @Override public void setReadOnly(final boolean readOnly) throws SQLException { connection.setReadOnly(readOnly); }
    @Override public Savepoint setSavepoint() throws SQLException { return connection.setSavepoint(); }
    @Override public Savepoint setSavepoint(final String name) throws SQLException { return connection.setSavepoint(name); }
    @Override public void setSchema(final String schema) throws SQLException { connection.setSchema(schema); }
    @Override public void setTransactionIsolation(final int level) throws SQLException { connection.setTransactionIsolation(level); }
    @Override public void setTypeMap(final Map<String, Class<?>> map) throws SQLException { connection.setTypeMap(map); }
}
