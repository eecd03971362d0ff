package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.filter.ConnectionFilter;
import aries.control.pointcut.ClassSelector;

/**
 * Base of the JDBC connection pointcuts: the classes and methods that get (db_connection_get), close
 * (db_connection_close) and count (db_connection_count) connections, shared with the ConnectionFilter.
 */
public abstract class AbstractConnectionPointCut extends AbstractPointCut {

    protected ClassSelector connectionGet;
    protected ClassSelector connectionClose;
    protected ClassSelector connectionCount;

    protected AbstractConnectionPointCut() {
        filter = new ConnectionFilter(this);
    }

    @Override
    public void refresh() {
        connectionGet = ClassSelector.create(ConfigCache.getValues("db_connection_get"));
        connectionClose = ClassSelector.create(ConfigCache.getValues("db_connection_close"));
        connectionCount = ClassSelector.create(ConfigCache.getValues("db_connection_count"));
        filter().refresh();
    }

    public ClassSelector getConnectionGet() {
        return connectionGet;
    }

    public ClassSelector getConnectionClose() {
        return connectionClose;
    }

    public ClassSelector getConnectionCount() {
        return connectionCount;
    }

    /**
     * @return true if the class is a JDBC connection whose connections are counted
     */
    public boolean isConnection(String className) {
        return connectionCount != null && connectionCount.containsKey(className);
    }

    /**
     * @return true for a DataSource (jdbc_datasource_class): the filter lets it in for getConnection, it is no connection
     */
    public boolean isIgnore(String className) {
        return ConnectionFilter.isADataSource(className);
    }
}
