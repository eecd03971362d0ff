package aries.base.jdk;

/**
 * Marks the thread that is getting a JDBC connection through the hooked DataSource/driver methods, from
 * WrapperFactory.open until the connection is wrapped, so that the nested getConnection calls of a pool
 * are taken as one. The mark is kept only while DataSource tracing (enable_datasource_trace) is on.
 */
public final class ProfileSQLGateway {

    private static volatile boolean dataSourceHook = false;
    private static final ThreadLocal<Boolean> connectHooking = new ThreadLocal<Boolean>();

    private ProfileSQLGateway() {
    }

    public static void setDataSourceHook(boolean enable) {
        dataSourceHook = enable;
    }

    public static boolean isConnectHooking() {
        return dataSourceHook && connectHooking.get() != null;
    }

    public static void enterConnectHooking() {
        if (dataSourceHook) {
            connectHooking.set(Boolean.TRUE);
        }
    }

    public static void exitConnectHooking() {
        connectHooking.remove();
    }
}
