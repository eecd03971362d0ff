package aries.base.jdk;

import aries.base.StrictAssociateBaseConfigValue;
import aries.base.profile.ProfileSQL;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Called by the patched naming context lookup(String) (type.ContextType, async.AsmContext) with the object found:
 * a DataSource is handed back wrapped so that its connections are traced under the JNDI name.
 */
public class ProfileContext {

    private ProfileContext() {
    }

    public static Object wrap(Object found, Object context, String name) {
        if (!(found instanceof DataSource) || found instanceof NamedDataSource || !StrictAssociateBaseConfigValue.enable()
                || !StrictAssociateBaseConfigValue.enableDataSourceTrace()) {
            return found;
        }
        return new NamedDataSource((DataSource) found, name);
    }

    private static class NamedDataSource implements DataSource {
        private final DataSource inner;
        private final String name;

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
}
