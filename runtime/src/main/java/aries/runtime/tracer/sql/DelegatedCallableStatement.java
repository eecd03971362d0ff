/*
 * Wraps a driver CallableStatement so that its execute calls are reported through ProfileSQL and
 * values bound by parameter name are recorded, while most other calls go straight to the wrapped
 * statement. execute, executeQuery, executeUpdate and executeBatch each surround the driver call
 * with ProfileSQL.start and ProfileSQL.end. They pass the connection object's dbSessionId and any
 * SQLException that was thrown. execute, executeUpdate and executeBatch also call
 * commitChecker.begin after the driver returns normally. ResultSets from executeQuery and from the
 * untyped getObject overloads go through WrapperFactory.wrap, and finalize reports a wrapper that
 * is collected while closed is still false.
 */
package aries.runtime.tracer.sql;

import aries.base.WrapperFactory;
import aries.base.profile.ProfileSQL;
import aries.base.sql.CommitChecker;
import aries.base.sql.ConnectionObject;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Extends the prepared-statement wrapper, so index-based setters and the fields sql,
 * commitChecker, connectionObject, closed, _j5_jf_param_ and _j5_jf_leak_ are inherited rather
 * than declared here; this class adds only the CallableStatement-specific calls.
 */
public class DelegatedCallableStatement extends DelegatedPreparedStatement implements CallableStatement {

    /**
     * Public, untyped reference to the same driver statement as cstmt; the constructor assigns it
     * and no method in this class reads it.
     */
    public Object inner;
    /**
     * The driver statement, typed as CallableStatement so out-parameter and named-parameter calls
     * need no cast; being final, every delegation here reaches the one statement passed at
     * construction.
     */
    private final CallableStatement cstmt;

    /**
     * The same driver statement goes to the parent constructor along with sql, connection,
     * commitChecker and connectionObject, and is also kept here under the callable type.
     */
    public DelegatedCallableStatement(CallableStatement cstmt, String sql, Connection connection, CommitChecker commitChecker, ConnectionObject connectionObject) {
        super(cstmt, sql, connection, commitChecker, connectionObject);

        // A chained assignment, so inner and cstmt are always the same object.
        this.inner = this.cstmt = cstmt;
        // Set after the parent constructor has run, so finalize treats the wrapper as unclosed
        // until something sets closed to true.
        closed = false;
    }

    @Override
    public boolean execute() throws SQLException {
        // The handle from start is taken before the driver call, so the same handle reaches
        // ProfileSQL.end in the finally block whether the call returns or throws; each execute
        // variant passes its own byte code.
        Object stat = ProfileSQL.start(this, (byte) 7, _j5_jf_param_);
        SQLException exc = null;
        try {
            boolean result = cstmt.execute();
            // Reached only if cstmt.execute returns normally, and it receives the SQL text,
            // whereas executeUpdate and executeBatch call the no-argument begin; a thrown
            // exception skips it.
            commitChecker.begin(sql);
            return result;
        } catch(SQLException e) {
            // The exception is kept so that end can report it, then rethrown unchanged; on success
            // exc stays null, so end receives null.
            exc = e;
            throw e;
        } finally {
            ProfileSQL.end(stat, connectionObject.dbSessionId, exc);
        }
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        Object stat = ProfileSQL.start(this, (byte) 5, _j5_jf_param_);
        SQLException exc = null;
        try {
            // Queries make no commitChecker call, unlike the other three execute variants.
            ResultSet rs = cstmt.executeQuery();
            // The raw driver result set is wrapped with the driver statement and connection object
            // before it leaves, so this path never hands out the driver's ResultSet itself.
            return WrapperFactory.wrap(rs, cstmt, connectionObject);
        } catch(SQLException e) {
            exc = e;
            throw e;
        } finally {
            ProfileSQL.end(stat, connectionObject.dbSessionId, exc);
        }
    }

    @Override
    public int executeUpdate() throws SQLException {
        Object stat = ProfileSQL.start(this, (byte) 6, _j5_jf_param_);
        SQLException exc = null;
        try {
            // For example, if the driver returns 3, begin() runs, 3 is returned, and the finally
            // block then ends the profile with a null exception; if the driver throws, begin() is
            // skipped.
            int result = cstmt.executeUpdate();
            commitChecker.begin();
            return result;
        } catch(SQLException e) {
            exc = e;
            throw e;
        } finally {
            ProfileSQL.end(stat, connectionObject.dbSessionId, exc);
        }
    }

    @Override
    public int[] executeBatch() throws SQLException {
        Object stat = ProfileSQL.start(this, (byte) 8, _j5_jf_param_);
        SQLException exc = null;
        try {
            // The driver's array of per-command counts is returned as is, and begin() runs once
            // for the whole batch rather than once per command.
            int[] result = cstmt.executeBatch();
            commitChecker.begin();
            return result;
        } catch(SQLException e) {
            exc = e;
            throw e;
        } finally {
            ProfileSQL.end(stat, connectionObject.dbSessionId, exc);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // The early return still goes through the finally block, so super.finalize runs for
            // closed wrappers too.
            if(closed) return;

            // The close is handed to ProfileSQL first, and only then is the unclosed check made
            // with the inherited _j5_jf_leak_ value.
            ProfileSQL.autoCallableStatementClose(this);
            ProfileSQL.checkCallableStatementUnclosed(_j5_jf_leak_);
        } finally {
            // Placed in finally so the parent's finalization runs even if either ProfileSQL call
            // throws.
            super.finalize();
        }
    }


    @Override
    public Object getObject(int parameterIndex) throws SQLException {
        // Only a ResultSet value is wrapped; any other value, including null, fails the instanceof
        // test and is returned unchanged.
        Object o = cstmt.getObject(parameterIndex);
        if (o instanceof ResultSet) {
            return WrapperFactory.wrap((ResultSet)o, cstmt, connectionObject);
        }
        else {
            return o;
        }
    }

    @Override
    public Object getObject(String parameterName) throws SQLException {
        // Same rule as the index form: a ResultSet found under this name is wrapped with the
        // driver statement and connection object, and everything else passes through.
        Object o = cstmt.getObject(parameterName);
        if (o instanceof ResultSet) {
            return WrapperFactory.wrap((ResultSet)o, cstmt, connectionObject);
        }
        else {
            return o;
        }
    }

    @Override
    public Object getObject(int i, Map<String, Class<?>> map) throws SQLException {
        // The type map goes to the driver untouched, and the wrapping check applies to whatever
        // object the driver builds with it.
        Object o = cstmt.getObject(i, map);
        if (o instanceof ResultSet) {
            return WrapperFactory.wrap((ResultSet)o, cstmt, connectionObject);
        }
        else {
            return o;
        }
    }

    @Override
    public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
        // Named form of the map lookup; a ResultSet result is wrapped exactly as in the other
        // untyped getObject overloads.
        Object o = cstmt.getObject(parameterName, map);
        if (o instanceof ResultSet) {
            return WrapperFactory.wrap((ResultSet)o, cstmt, connectionObject);
        }
        else {
            return o;
        }
    }

    @Override
    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
        // Out-parameter registration goes straight to the driver; none of the registerOutParameter
        // overloads here record anything with ProfileSQL.
        cstmt.registerOutParameter(parameterIndex, sqlType);
    }

    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
        cstmt.registerOutParameter(parameterIndex, sqlType, scale);
    }

    @Override
    public boolean wasNull() throws SQLException {
        // Because every getter here delegates directly, this flag describes the value the caller
        // has just read from the driver.
        return cstmt.wasNull();
    }

    @Override
    public String getString(int parameterIndex) throws SQLException {
        // Index-based getters from here on return the driver's value directly, with no wrapping
        // and no profiling.
        return cstmt.getString(parameterIndex);
    }

    @Override
    public boolean getBoolean(int parameterIndex) throws SQLException {
        return cstmt.getBoolean(parameterIndex);
    }

    @Override
    public byte getByte(int parameterIndex) throws SQLException {
        return cstmt.getByte(parameterIndex);
    }

    @Override
    public short getShort(int parameterIndex) throws SQLException {
        return cstmt.getShort(parameterIndex);
    }

    @Override
    public int getInt(int parameterIndex) throws SQLException {
        return cstmt.getInt(parameterIndex);
    }

    @Override
    public long getLong(int parameterIndex) throws SQLException {
        return cstmt.getLong(parameterIndex);
    }

    @Override
    public float getFloat(int parameterIndex) throws SQLException {
        return cstmt.getFloat(parameterIndex);
    }

    @Override
    public double getDouble(int parameterIndex) throws SQLException {
        return cstmt.getDouble(parameterIndex);
    }

    @Deprecated
    @Override
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
        // Deprecated in the CallableStatement interface, but still forwarded because the interface
        // declares it.
        return cstmt.getBigDecimal(parameterIndex, scale);
    }

    @Override
    public byte[] getBytes(int parameterIndex) throws SQLException {
        return cstmt.getBytes(parameterIndex);
    }

    @Override
    public Date getDate(int parameterIndex) throws SQLException {
        return cstmt.getDate(parameterIndex);
    }

    @Override
    public Time getTime(int parameterIndex) throws SQLException {
        return cstmt.getTime(parameterIndex);
    }

    @Override
    public Timestamp getTimestamp(int parameterIndex) throws SQLException {
        return cstmt.getTimestamp(parameterIndex);
    }

    @Override
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
        return cstmt.getBigDecimal(parameterIndex);
    }

    @Override
    public Ref getRef(int i) throws SQLException {
        // Ref, Blob, Clob and Array values are the driver's own objects and are not wrapped the
        // way ResultSets from getObject are.
        return cstmt.getRef(i);
    }

    @Override
    public Blob getBlob(int i) throws SQLException {
        return cstmt.getBlob(i);
    }

    @Override
    public Clob getClob(int i) throws SQLException {
        return cstmt.getClob(i);
    }

    @Override
    public Array getArray(int i) throws SQLException {
        return cstmt.getArray(i);
    }

    @Override
    public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
        // Calendar overloads hand the calendar to the driver, which does any time-zone conversion.
        return cstmt.getDate(parameterIndex, cal);
    }

    @Override
    public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
        return cstmt.getTime(parameterIndex, cal);
    }

    @Override
    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
        return cstmt.getTimestamp(parameterIndex, cal);
    }

    @Override
    public void registerOutParameter(int paramIndex, int sqlType, String typeName) throws SQLException {
        // The user-defined type name is passed only to the driver.
        cstmt.registerOutParameter(paramIndex, sqlType, typeName);
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
        cstmt.registerOutParameter(parameterName, sqlType);
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
        cstmt.registerOutParameter(parameterName, sqlType, scale);
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
        cstmt.registerOutParameter(parameterName, sqlType, typeName);
    }

    @Override
    public URL getURL(int parameterIndex) throws SQLException {
        // Returned directly from the driver.
        return cstmt.getURL(parameterIndex);
    }

    @Override
    public void setURL(String parameterName, URL val) throws SQLException {
        // Named setters that record call ProfileSQL.set before forwarding, keyed by parameterName
        // in _j5_jf_param_, so a value the driver then rejects has already been recorded.
        ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, val);
        cstmt.setURL(parameterName, val);
    }

    @Override
    public void setNull(String parameterName, int sqlType) throws SQLException {
        // null is recorded as the value, and the sqlType reaches only the driver.
        ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, null);
        cstmt.setNull(parameterName, sqlType);
    }

    @Override
    public void setBoolean(String parameterName, boolean x) throws SQLException {
        // The boolean, byte, short, int, long, float and double setters below follow the same
        // record-then-forward order with the value the caller gave.
        ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, x);
        cstmt.setBoolean(parameterName, x);
    }

    @Override
    public void setByte(String parameterName, byte x) throws SQLException {
        ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, x);
        cstmt.setByte(parameterName, x);
    }

    @Override
    public void setShort(String parameterName, short x) throws SQLException {
        ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, x);
        cstmt.setShort(parameterName, x);
    }

    @Override
    public void setInt(String parameterName, int x) throws SQLException {
        ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, x);
        cstmt.setInt(parameterName, x);
    }

    @Override
    public void setLong(String parameterName, long x) throws SQLException {
        ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, x);
        cstmt.setLong(parameterName, x);
    }

    @Override
    public void setFloat(String parameterName, float x) throws SQLException {
        ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, x);
        cstmt.setFloat(parameterName, x);
    }

    @Override
    public void setDouble(String parameterName, double x) throws SQLException {
        ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, x);
        cstmt.setDouble(parameterName, x);
    }

    @Override
    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
        // BigDecimal and String values are recorded as given, including null.
        ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, x);
        cstmt.setBigDecimal(parameterName, x);
    }

    @Override
    public void setString(String parameterName, String x) throws SQLException {
        ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, x);
        cstmt.setString(parameterName, x);
    }

    @Override
    public void setBytes(String parameterName, byte[] x) throws SQLException {
        // Forwarded without a ProfileSQL.set call, so byte arrays bound by name do not appear
        // among the recorded parameters.
        cstmt.setBytes(parameterName, x);
    }

    @Override
    public void setDate(String parameterName, Date x) throws SQLException {
        // The plain date and time setters record their value; the Calendar variants further down
        // do not.
        ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, x);
        cstmt.setDate(parameterName, x);
    }

    @Override
    public void setTime(String parameterName, Time x) throws SQLException {
        ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, x);
        cstmt.setTime(parameterName, x);
    }

    @Override
    public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
        ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, x);
        cstmt.setTimestamp(parameterName, x);
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
        // Stream setters forward without recording, and this code never reads the stream, so the
        // driver receives it unconsumed.
        cstmt.setAsciiStream(parameterName, x, length);
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
        cstmt.setBinaryStream(parameterName, x, length);
    }

    @Override
    public void setObject(String parameterName, Object x) throws SQLException {
        // For each setObject overload, only the object is recorded; the target type and scale
        // reach only the driver.
        ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, x);
        cstmt.setObject(parameterName, x);
    }

    @Override
    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
        ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, x);
        cstmt.setObject(parameterName, x, targetSqlType);
    }

    @Override
    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
        ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, x);
        cstmt.setObject(parameterName, x, targetSqlType, scale);
    }

    @Override
    public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
        // Character streams bound by name are forwarded without recording, like the other stream
        // setters.
        cstmt.setCharacterStream(parameterName, reader, length);
    }

    @Override
    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
        // The Calendar variants of setDate, setTime and setTimestamp forward without recording,
        // unlike the plain variants above.
        cstmt.setDate(parameterName, x, cal);
    }

    @Override
    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
        cstmt.setTime(parameterName, x, cal);
    }

    @Override
    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
        cstmt.setTimestamp(parameterName, x, cal);
    }

    @Override
    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
        // This setNull overload forwards without recording, unlike the two-argument form.
        cstmt.setNull(parameterName, sqlType, typeName);
    }

    @Override
    public String getString(String parameterName) throws SQLException {
        // Named getters mirror the index-based ones: direct delegation, with no wrapping and no
        // profiling.
        return cstmt.getString(parameterName);
    }

    @Override
    public boolean getBoolean(String parameterName) throws SQLException {
        return cstmt.getBoolean(parameterName);
    }

    @Override
    public byte getByte(String parameterName) throws SQLException {
        return cstmt.getByte(parameterName);
    }

    @Override
    public short getShort(String parameterName) throws SQLException {
        return cstmt.getShort(parameterName);
    }

    @Override
    public int getInt(String parameterName) throws SQLException {
        return cstmt.getInt(parameterName);
    }

    @Override
    public long getLong(String parameterName) throws SQLException {
        return cstmt.getLong(parameterName);
    }

    @Override
    public float getFloat(String parameterName) throws SQLException {
        return cstmt.getFloat(parameterName);
    }

    @Override
    public double getDouble(String parameterName) throws SQLException {
        return cstmt.getDouble(parameterName);
    }

    @Override
    public byte[] getBytes(String parameterName) throws SQLException {
        return cstmt.getBytes(parameterName);
    }

    @Override
    public Date getDate(String parameterName) throws SQLException {
        return cstmt.getDate(parameterName);
    }

    @Override
    public Time getTime(String parameterName) throws SQLException {
        return cstmt.getTime(parameterName);
    }

    @Override
    public Timestamp getTimestamp(String parameterName) throws SQLException {
        return cstmt.getTimestamp(parameterName);
    }

    @Override
    public BigDecimal getBigDecimal(String parameterName) throws SQLException {
        return cstmt.getBigDecimal(parameterName);
    }

    @Override
    public Ref getRef(String parameterName) throws SQLException {
        return cstmt.getRef(parameterName);
    }

    @Override
    public Blob getBlob(String parameterName) throws SQLException {
        return cstmt.getBlob(parameterName);
    }

    @Override
    public Clob getClob(String parameterName) throws SQLException {
        return cstmt.getClob(parameterName);
    }

    @Override
    public Array getArray(String parameterName) throws SQLException {
        return cstmt.getArray(parameterName);
    }

    @Override
    public Date getDate(String parameterName, Calendar cal) throws SQLException {
        return cstmt.getDate(parameterName, cal);
    }

    @Override
    public Time getTime(String parameterName, Calendar cal) throws SQLException {
        return cstmt.getTime(parameterName, cal);
    }

    @Override
    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
        return cstmt.getTimestamp(parameterName, cal);
    }

    @Override
    public URL getURL(String parameterName) throws SQLException {
        return cstmt.getURL(parameterName);
    }

    @Override
    public Reader getCharacterStream(int parameterIndex) throws SQLException {
        // Readers come straight from the driver, and reading them is left to the caller.
        return cstmt.getCharacterStream(parameterIndex);
    }

    @Override
    public Reader getCharacterStream(String parameterName) throws SQLException {
        return cstmt.getCharacterStream(parameterName);
    }

    @Override
    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
        return cstmt.getNCharacterStream(parameterIndex);
    }

    @Override
    public Reader getNCharacterStream(String parameterName) throws SQLException {
        return cstmt.getNCharacterStream(parameterName);
    }

    @Override
    public String getNString(int parameterIndex) throws SQLException {
        return cstmt.getNString(parameterIndex);
    }

    @Override
    public String getNString(String parameterName) throws SQLException {
        return cstmt.getNString(parameterName);
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream inputStream) throws SQLException {
        // The unbounded and long-length stream setters forward without recording, as the
        // int-length ones do.
        cstmt.setAsciiStream(parameterName, inputStream);
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream inputStream, long length) throws SQLException {
        cstmt.setAsciiStream(parameterName, inputStream, length);
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream inputStream) throws SQLException {
        cstmt.setBinaryStream(parameterName, inputStream);
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream inputStream, long length) throws SQLException {
        cstmt.setBinaryStream(parameterName, inputStream, length);
    }

    @Override
    public void setBlob(String parameterName, Blob blob) throws SQLException {
        // Blob and Clob setters, whether given an object, a stream or a reader, go to the driver
        // without recording.
        cstmt.setBlob(parameterName, blob);
    }

    @Override
    public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
        cstmt.setBlob(parameterName, inputStream);
    }

    @Override
    public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
        cstmt.setBlob(parameterName, inputStream, length);
    }

    @Override
    public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
        cstmt.setCharacterStream(parameterName, reader);
    }

    @Override
    public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
        cstmt.setCharacterStream(parameterName, reader, length);
    }

    @Override
    public void setClob(String parameterName, Clob x) throws SQLException {
        cstmt.setClob(parameterName, x);
    }

    @Override
    public void setClob(String parameterName, Reader reader) throws SQLException {
        cstmt.setClob(parameterName, reader);
    }

    @Override
    public void setClob(String parameterName, Reader reader, long length) throws SQLException {
        cstmt.setClob(parameterName, reader, length);
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader reader) throws SQLException {
        // The national-character stream and NClob setters likewise forward without recording.
        cstmt.setNCharacterStream(parameterName, reader);
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
        cstmt.setNCharacterStream(parameterName, reader, length);
    }

    @Override
    public void setNClob(String parameterName, NClob value) throws SQLException {
        cstmt.setNClob(parameterName, value);
    }

    @Override
    public void setNClob(String parameterName, Reader reader) throws SQLException {
        cstmt.setNClob(parameterName, reader);
    }

    @Override
    public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
        cstmt.setNClob(parameterName, reader, length);
    }

    @Override
    public RowId getRowId(int parameterIndex) throws SQLException {
        // RowId values are returned and bound directly, with no recording.
        return cstmt.getRowId(parameterIndex);
    }

    @Override
    public RowId getRowId(String parameterName) throws SQLException {
        return cstmt.getRowId(parameterName);
    }

    @Override
    public void setRowId(String parameterName, RowId x) throws SQLException {
        cstmt.setRowId(parameterName, x);
    }

    @Override
    public void setNString(String parameterName, String value) throws SQLException {
        // Unlike the other national-character setters, setNString records its value before
        // forwarding.
        ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, value);
        cstmt.setNString(parameterName, value);
    }

    @Override
    public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
        // SQLXML values are bound and returned directly.
        cstmt.setSQLXML(parameterName, xmlObject);
    }

    @Override
    public SQLXML getSQLXML(int parameterIndex) throws SQLException {
        return cstmt.getSQLXML(parameterIndex);
    }

    @Override
    public SQLXML getSQLXML(String parameterName) throws SQLException {
        return cstmt.getSQLXML(parameterName);
    }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException {
        // Despite the parameter names, these read out-parameters of the statement, by index or by
        // name.
        return cstmt.getNClob(columnIndex);
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException {
        return cstmt.getNClob(columnLabel);
    }

    @Override
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        // Unlike the untyped getObject overloads, this result is not checked for ResultSet and is
        // returned exactly as the driver gives it.
        return cstmt.getObject(parameterIndex, type);
    }

    @Override
    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        // Named typed lookup, likewise returned without the ResultSet check.
        return cstmt.getObject(parameterName, type);
    }

    @Override
    public void setObject(String parameterName, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
        // The object is recorded, while the SQLType and scaleOrLength go only to the driver.
        ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, x);
        cstmt.setObject(parameterName, x, targetSqlType, scaleOrLength);
    }

    @Override
    public void setObject(String parameterName, Object x, SQLType targetSqlType) throws SQLException {
        // Same recording as the other setObject overloads; the SQLType is not recorded.
        ProfileSQL.set(cstmt, _j5_jf_param_, parameterName, x);
        cstmt.setObject(parameterName, x, targetSqlType);
    }

    @Override
    public void registerOutParameter(int parameterIndex, SQLType sqlType) throws SQLException {
        // The SQLType registration overloads, by index or by name, forward directly just like the
        // int-code ones.
        cstmt.registerOutParameter(parameterIndex, sqlType);
    }

    @Override
    public void registerOutParameter(int parameterIndex, SQLType sqlType, int scale) throws SQLException {
        cstmt.registerOutParameter(parameterIndex, sqlType, scale);
    }

    @Override
    public void registerOutParameter(int parameterIndex, SQLType sqlType, String typeName) throws SQLException {
        cstmt.registerOutParameter(parameterIndex, sqlType, typeName);
    }

    @Override
    public void registerOutParameter(String parameterName, SQLType sqlType) throws SQLException {
        cstmt.registerOutParameter(parameterName, sqlType);
    }

    @Override
    public void registerOutParameter(String parameterName, SQLType sqlType, int scale) throws SQLException {
        cstmt.registerOutParameter(parameterName, sqlType, scale);
    }

    @Override
    public void registerOutParameter(String parameterName, SQLType sqlType, String typeName) throws SQLException {
        cstmt.registerOutParameter(parameterName, sqlType, typeName);
    }
}
