/*
 * Declares the connection-level callbacks ProfileSQL forwards to; each default does nothing,
 * returns false, or for getConnection opens a connection straight from the DataSource, so an
 * implementation overrides only the events it tracks.
 */
package aries.base.profile;

import aries.base.sql.CommitChecker;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public interface ProfileSQLConnection {
    default void connectionOpen(Object jdbc, Object thr, Object data) {
    }
    default void connectionClose(Object jdbc, String name, Object leakTrace) {
    }
    default boolean checkBefore(byte type, Object leakTrace, CommitChecker commitChecker) {
        return false;
    }
    default void setAutoCommit(boolean autoCommit) {
    }
    default void commit(long dbSessionId) {
    }
    default void rollback(long dbSessionId) {
    }
    default void rollbackUncommitedClose(Connection connection) {
    }
    default void rollbackUncommitedError(Object leakTrace, CommitChecker commitChecker, long dbSessionId) {
    }
    default boolean autoConnectionClose(Connection connection) {
        return false;
    }
    default void checkConnectionUnclosed(Object leakCheckObject) {
    }

    /**
     * A null DataSource yields null rather than an exception; name is ignored here, and any
     * SQLException from the data source propagates to the caller.
     */
    default Connection getConnection(DataSource ds, String name) throws SQLException {
        if (ds != null) {
            return ds.getConnection();
        }
        return null;
    }

    default Connection getConnection(DataSource ds, String user, String password, String name) throws SQLException {
        if (ds != null) {
            return ds.getConnection(user, password);
        }
        return null;
    }
}
