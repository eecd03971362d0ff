package aries.runtime.tracer.jdbc;

import aries.base.profile.ProfileSQL;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A DataSource found by a naming context lookup (aries.base.jdk.ProfileContext): its connections are traced under
 * the JNDI name.
 */
public class NamedDataSource implements DataSource {
    private final DataSource inner;
    private final String name;

    /**
     * ProfileContext's wrapper: a DataSource found under a JNDI name is wrapped once.
     */
    public static Object wrap(Object found, String name) {
        if (!(found instanceof DataSource) || found instanceof NamedDataSource) {
            return found;
        }
        return new NamedDataSource((DataSource) found, name);
    }

    NamedDataSource(DataSource inner, String name) {
        this.inner = inner;
        this.name = name;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return ProfileSQL.getConnection(inner, name);
    }

    @Override
    public Connection getConnection(String user, String password) throws SQLException {
        return ProfileSQL.getConnection(inner, user, password, name);
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return inner.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        inner.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        inner.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return inner.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return inner.getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return iface.isInstance(inner) ? iface.cast(inner) : inner.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(inner) || inner.isWrapperFor(iface);
    }
}
