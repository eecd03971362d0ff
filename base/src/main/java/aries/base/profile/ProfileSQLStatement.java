/*
 * Declares the statement-level callbacks ProfileSQL forwards: SQL text and kind, execution start
 * and end, prepare, statement and result-set lifecycle, leak records and profile entries. Every
 * default is inert: void methods do nothing, start returns null, rsNext(ResultSet) and the
 * auto*Close checks return false, and rsNext with hasNext hands that flag back.
 */
package aries.base.profile;

import aries.base.sql.LeakCheckObject;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public interface ProfileSQLStatement {
    default void setSql(Object stmt, Object parameter, String sql) {
    }

    default void setKind(byte kind) {
    }

    /**
     * Both start defaults return null as the result.
     */
    default Object start(Object stmt, byte executeMethod, Object parameter) {
        return null;
    }

    default Object start(Object stmt, byte executeMethod, String sql) {
        return null;
    }

    default void end(Object stat, Throwable thr) {
    }
    default void end(Object stat, long dbSessionId, Throwable thr) {
    }

    default void prepare(Object stmt, Object parameter, String sql) {
    }

    default void prepare(Object stmt, Object parameter, Object sqlObject, String sqlField) {
    }

    default void rsOpen(Object jdbc, Object thr) {
    }

    default void rsClose(Object jdbc, Object thr) {
    }

    default boolean rsNext(ResultSet resultSet) throws SQLException {
        return false;
    }

    /**
     * Returns hasNext unchanged, so the default leaves iteration as the driver reported it.
     */
    default boolean rsNext(boolean hasNext, Object jdbc, Object thr) {
        return hasNext;
    }

    default void stmtOpen(Object jdbc, Object thr) {
    }

    default void stmtClose(Object jdbc, Object thr) {
    }

    default void addLeak(LeakCheckObject leakCheckObject) {
    }

    default boolean autoStatementClose(Statement statement) {
        return false;
    }

    default boolean autoPreparedStatementClose(PreparedStatement preparedStatement) {
        return false;
    }

    default boolean autoCallableStatementClose(CallableStatement callableStatement) {
        return false;
    }

    default boolean autoResultSetClose(ResultSet resultSet) {
        return false;
    }

    default void checkStatementUnclosed(Object leakCheckObject) {
    }

    default void checkPreparedStatementUnclosed(Object leakCheckObject) {
    }

    default void checkCallableStatementUnclosed(Object leakCheckObject) {
    }

    default void checkResultSetUnclosed(Object leakCheckObject) {
    }

    default void addProfile(byte type, Object leakTrace, long dbSessionId) {
    }

    default void addProfile(byte type, String message, long dbSessionId) {
    }

    /**
     * When the message comes through ProfileSQL.addProfile(byte, String, long), scpu, cpu and time
     * arrive as -1 and txid as 0.
     */
    default void addProfile(byte type, int scpu, int cpu, int time, long txid, String message, long dbSessionId) {
    }
}
