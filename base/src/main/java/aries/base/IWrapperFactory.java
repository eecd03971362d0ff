/*
 * Hooks for wrapping JDBC connections, statements and result sets. Each default is a pass-through
 * that returns its input unchanged, and open returns null, so without overrides JDBC objects are
 * used as they are.
 */
package aries.base;

import aries.base.sql.CommitChecker;
import aries.base.sql.ConnectionObject;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public interface IWrapperFactory
{
    default Object open(String name, String url)
    {
        return null;
    }

    /**
     * Both getParent defaults ignore the wrapper object and hand back the original.
     */
    default Connection getParentConnection(final Object connectionObj, final Connection original)
    {
        return original;
    }

    default Statement getParentStatement(final Object statementObj, final Statement original)
    {
        return original;
    }

    default Connection getConnection(Connection c, boolean nt, String classname)
    {
        return c;
    }
    
    /**
     * The wrap overloads are chosen by the static type at the call site, so a PreparedStatement
     * held in a Statement variable reaches the Statement overload.
     */
    default Connection wrap(Connection c, boolean async, Object obj, Throwable th)
    {
        return c;
    }

    default Statement wrap(Statement stmt, Connection origin, CommitChecker checker, ConnectionObject connObj)
    {
        return stmt;
    }

    default PreparedStatement wrap(PreparedStatement pstmt, String query, Connection origin, CommitChecker checker, ConnectionObject connObj)
    {
        return pstmt;
    }

    default CallableStatement wrap(CallableStatement cstmt, String query, Connection origin, CommitChecker checker, ConnectionObject connObj)
    {
        return cstmt;
    }

    default ResultSet wrap(ResultSet rs, Statement stmt, ConnectionObject connObj)
    {
        return rs;
    }

    /**
     * The default returns the argument itself, matching the pass-through wrap defaults.
     */
    default Connection unwrap(Connection c)
    {
        return c;
    }
}
