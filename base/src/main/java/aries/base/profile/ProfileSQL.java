/*
 * Routes JDBC profiling calls to three replaceable delegates: statement events (SQL text,
 * execution start and end, statement and result-set lifecycle, leak and profile records) go to a
 * ProfileSQLStatement, bound parameter values go to a ProfileSQLParameter, and connection,
 * transaction and data-source calls go to a ProfileSQLConnection. Each delegate starts as an
 * anonymous class with no overrides, so until set installs others every call runs the interface
 * defaults. All members are static and the constructor is private, so one process-wide set of
 * delegates serves every caller. The public constants pair method names with JVM descriptors for
 * the static methods below.
 */
package aries.base.profile;

import aries.base.Parameter;
import aries.base.sql.CommitChecker;
import aries.base.sql.LeakCheckObject;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

public class ProfileSQL {
    /**
     * Descriptors use JVM notation, so setKind with (B)V is setKind(byte) returning void.
     */
    public static final String CLEAR_METHOD = "clear";
    public static final String SET_KIND_METHOD = "setKind";
    public static final String SET_KIND_METHOD_SIGNATURE = "(B)V";

    public static final String START_METHOD = "start";
    public static final String END_METHOD = "end";
    public static final String PREPARE_METHOD = "prepare";
    /**
     * Shared by the four open and close MethodInfo entries: two Object arguments and a void
     * return, matching stmtOpen, stmtClose, rsOpen and rsClose.
     */
    private static final String OPEN_CLOSE_DESCRIPTOR = "(Ljava/lang/Object;Ljava/lang/Object;)V";
    public static final String REGISTER_METHOD = "register";
    /**
     * Matches register(Parameter), which hands the parameter to the parameter delegate.
     */
    public static final String REGISTER_METHOD_SIGNATURE = "(Laries/base/Parameter;)V";
    public static final MethodInfo STMT_OPEN_METHOD = new MethodInfo("stmtOpen", OPEN_CLOSE_DESCRIPTOR);
    public static final MethodInfo STMT_CLOSE_METHOD = new MethodInfo("stmtClose", OPEN_CLOSE_DESCRIPTOR);
    public static final MethodInfo RS_OPEN_METHOD = new MethodInfo("rsOpen", OPEN_CLOSE_DESCRIPTOR);
    public static final MethodInfo RS_CLOSE_METHOD = new MethodInfo("rsClose", OPEN_CLOSE_DESCRIPTOR);
    /**
     * The descriptor reads boolean, Object, Object returning boolean, so it names the
     * three-argument rsNext and not the overload taking a ResultSet.
     */
    public static final MethodInfo RS_NEXT_METHOD = new MethodInfo("rsNext", "(ZLjava/lang/Object;Ljava/lang/Object;)Z");

    /**
     * Empty anonymous implementations, so each forwarded call falls through to the interface's
     * default method until set replaces the delegate.
     */
    private static ProfileSQLStatement profileSQLStatement = new ProfileSQLStatement() {};
    private static ProfileSQLParameter profileSQLParameter = new ProfileSQLParameter() {};
    private static ProfileSQLConnection profileSQLConnection = new ProfileSQLConnection() {};

    private ProfileSQL() {
    }

    /**
     * Replaces each delegate whose argument is non-null and keeps the current one for a null
     * argument, so a caller can swap a single delegate by passing null for the other two.
     */
    public static void set(ProfileSQLStatement profileSQLStatement, ProfileSQLParameter profileSQLParameter, ProfileSQLConnection profileSQLConnection) {
        if (profileSQLStatement != null) {
            ProfileSQL.profileSQLStatement = profileSQLStatement;
        }
        if (profileSQLParameter != null) {
            ProfileSQL.profileSQLParameter = profileSQLParameter;
        }
        if (profileSQLConnection != null) {
            ProfileSQL.profileSQLConnection = profileSQLConnection;
        }
    }

    /**
     * Index-keyed overloads forward the statement, its parameter holder, the index and the value
     * unchanged; the primitive overloads reach matching primitive delegate methods, so no boxing
     * happens on the way.
     */
    public static void set(Object stmt, Object parameter, int parameterIndex, boolean value) {
        profileSQLParameter.set(stmt, parameter, parameterIndex, value);
    }

    public static void set(Object stmt, Object parameter, int parameterIndex, int value) {
        profileSQLParameter.set(stmt, parameter, parameterIndex, value);
    }

    public static void set(Object stmt, Object parameter, int parameterIndex, float value) {
        profileSQLParameter.set(stmt, parameter, parameterIndex, value);
    }

    public static void set(Object stmt, Object parameter, int parameterIndex, long value) {
        profileSQLParameter.set(stmt, parameter, parameterIndex, value);
    }

    public static void set(Object stmt, Object parameter, int parameterIndex, double value) {
        profileSQLParameter.set(stmt, parameter, parameterIndex, value);
    }

    public static void set(Object stmt, Object parameter, int parameterIndex, String value) {
        profileSQLParameter.set(stmt, parameter, parameterIndex, value);
    }

    public static void set(Object stmt, Object parameter, int parameterIndex, Object value) {
        profileSQLParameter.set(stmt, parameter, parameterIndex, value);
    }

    /**
     * The same forwarding, keyed by parameter name instead of index.
     */
    public static void set(Object cstmt, Object parameter, String parameterName, boolean value) {
        profileSQLParameter.set(cstmt, parameter, parameterName, value);
    }

    public static void set(Object cstmt, Object parameter, String parameterName, int value) {
        profileSQLParameter.set(cstmt, parameter, parameterName, value);
    }

    public static void set(Object cstmt, Object parameter, String parameterName, float value) {
        profileSQLParameter.set(cstmt, parameter, parameterName, value);
    }

    public static void set(Object cstmt, Object parameter, String parameterName, long value) {
        profileSQLParameter.set(cstmt, parameter, parameterName, value);
    }

    public static void set(Object cstmt, Object parameter, String parameterName, double value) {
        profileSQLParameter.set(cstmt, parameter, parameterName, value);
    }

    public static void set(Object cstmt, Object parameter, String parameterName, String value) {
        profileSQLParameter.set(cstmt, parameter, parameterName, value);
    }

    public static void set(Object cstmt, Object parameter, String parameterName, Object value) {
        profileSQLParameter.set(cstmt, parameter, parameterName, value);
    }

    public static void register(Parameter parameter) {
        profileSQLParameter.register(parameter);
    }

    public static void clear(Object stmt, Object parameter) {
        profileSQLParameter.clear(stmt, parameter);
    }

    public static void setSql(Object stmt, Object parameter, String sql) {
        profileSQLStatement.setSql(stmt, parameter, sql);
    }

    public static void setKind(byte kind) {
        profileSQLStatement.setKind(kind);
    }

    /**
     * Both start overloads return the delegate's result unchanged, which is null under the default
     * delegate.
     */
    public static Object start(Object stmt, byte method, Object parameter) {
        return profileSQLStatement.start(stmt, method, parameter);
    }

    public static Object start(Object stmt, byte method, String sql) {
        return profileSQLStatement.start(stmt, method, sql);
    }

    public static void end(Object stat, Throwable thr) {
        profileSQLStatement.end(stat, thr);
    }

    /**
     * The two end overloads reach separate delegate methods, so an implementation sees only the
     * one its callers use; this one also passes the session id.
     */
    public static void end(Object stat, long dbSessionId, Throwable thr) {
        profileSQLStatement.end(stat, dbSessionId, thr);
    }

    public static void prepare(Object statement, Object parameter, String sql) {
        profileSQLStatement.prepare(statement, parameter, sql);
    }

    /**
     * Passes an object plus a field name in place of a SQL string.
     */
    public static void prepare(Object statement, Object parameter, Object sqlObject, String sqlField) {
        profileSQLStatement.prepare(statement, parameter, sqlObject, sqlField);
    }

    /**
     * Connection open and close go to the connection delegate, while statement and result-set open
     * and close below go to the statement delegate.
     */
    public static void connectionOpen(Object jdbc, Object leakTrace, Object data) {
        profileSQLConnection.connectionOpen(jdbc, leakTrace, data);
    }

    public static void connectionClose(Object jdbc, String name, Object leakTrace) {
        profileSQLConnection.connectionClose(jdbc, name, leakTrace);
    }

    public static void stmtOpen(Object jdbc, Object leakTrace) {
        profileSQLStatement.stmtOpen(jdbc, leakTrace);
    }

    public static void stmtClose(Object jdbc, Object leakTrace) {
        profileSQLStatement.stmtClose(jdbc, leakTrace);
    }

    public static void rsOpen(Object resultSet, Object leakTrace) {
        profileSQLStatement.rsOpen(resultSet, leakTrace);
    }

    public static void rsClose(Object resultSet, Object leakTrace) {
        profileSQLStatement.rsClose(resultSet, leakTrace);
    }

    /**
     * Under the default delegate this returns false without calling next on the result set, so it
     * reports no rows until a statement delegate overrides it.
     */
    public static boolean rsNext(ResultSet resultSet) throws SQLException {
        return profileSQLStatement.rsNext(resultSet);
    }

    /**
     * Receives an already computed hasNext; the default delegate returns it unchanged, so the
     * caller gets the driver's answer.
     */
    public static boolean rsNext(boolean hasNext, Object resultSet, Object leakTrace) {
        return profileSQLStatement.rsNext(hasNext, resultSet, leakTrace);
    }

    public static void addLeak(LeakCheckObject leakCheckObject) {
        profileSQLStatement.addLeak(leakCheckObject);
    }

    /**
     * Returns false under the default connection delegate.
     */
    public static boolean checkBefore(byte type, Object leakTrace, CommitChecker commitChecker) {
        return profileSQLConnection.checkBefore(type, leakTrace, commitChecker);
    }

    public static void setAutoCommit(boolean autoCommit) {
        profileSQLConnection.setAutoCommit(autoCommit);
    }

    public static void commit(long dbSessionId) {
        profileSQLConnection.commit(dbSessionId);
    }

    public static void rollback(long dbSessionId) {
        profileSQLConnection.rollback(dbSessionId);
    }

    public static void rollbackUncommitedClose(Connection connection) {
        profileSQLConnection.rollbackUncommitedClose(connection);
    }

    public static void rollbackUncommitedError(Object data, CommitChecker commitChecker, long dbSessionId) {
        profileSQLConnection.rollbackUncommitedError(data, commitChecker, dbSessionId);
    }

    /**
     * The auto*Close methods return false under the default delegates; the result is whatever the
     * installed delegate decides.
     */
    public static boolean autoConnectionClose(Connection connection) {
        return profileSQLConnection.autoConnectionClose(connection);
    }

    public static boolean autoStatementClose(Statement statement) {
        return profileSQLStatement.autoStatementClose(statement);
    }

    public static boolean autoPreparedStatementClose(PreparedStatement preparedStatement) {
        return profileSQLStatement.autoPreparedStatementClose(preparedStatement);
    }

    public static boolean autoCallableStatementClose(CallableStatement callableStatement) {
        return profileSQLStatement.autoCallableStatementClose(callableStatement);
    }

    public static boolean autoResultSetClose(ResultSet resultSet) {
        return profileSQLStatement.autoResultSetClose(resultSet);
    }

    public static void checkConnectionUnclosed(Object leakCheckObject) {
        profileSQLConnection.checkConnectionUnclosed(leakCheckObject);
    }

    public static void checkStatementUnclosed(Object leakCheckObject) {
        profileSQLStatement.checkStatementUnclosed(leakCheckObject);
    }

    public static void checkPreparedStatementUnclosed(Object leakCheckObject) {
        profileSQLStatement.checkPreparedStatementUnclosed(leakCheckObject);
    }

    public static void checkCallableStatementUnclosed(Object leakCheckObject) {
        profileSQLStatement.checkCallableStatementUnclosed(leakCheckObject);
    }

    public static void checkResultSetUnclosed(Object leakCheckObject) {
        profileSQLStatement.checkResultSetUnclosed(leakCheckObject);
    }

    public static void addProfile(byte type, Object leakCheckObject, long dbSessionId) {
        profileSQLStatement.addProfile(type, leakCheckObject, dbSessionId);
    }

    /**
     * Goes to the seven-argument addProfile with scpu, cpu and time set to -1 and txid to 0, so a
     * delegate receives these messages there and not in its three-argument String overload.
     */
    public static void addProfile(byte type, String message, long dbSessionId) {
        profileSQLStatement.addProfile(type, -1, -1, -1, 0L, message, dbSessionId);
    }

    public static void addProfile(byte type, int scpu, int cpu, int time, long txid, String message, long dbSessionId) {
        profileSQLStatement.addProfile(type, scpu, cpu, time, txid, message, dbSessionId);
    }

    /**
     * Under the default connection delegate this returns dataSource.getConnection(), or null when
     * dataSource is null; name is not used by that default.
     */
    public static Connection getConnection(DataSource dataSource, String name) throws SQLException {
        return profileSQLConnection.getConnection(dataSource, name);
    }

    /**
     * Same as above but calls getConnection(user, password) on the data source.
     */
    public static Connection getConnection(DataSource dataSource, String user, String password, String name) throws SQLException {
        return profileSQLConnection.getConnection(dataSource, user, password, name);
    }
}
