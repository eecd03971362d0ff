/*
 * Monitors JEUS JDBC connection pools over JMX. init opens a remote MBean server connection from a
 * JNDI environment built out of the configured host, port and credentials, and stores the outcome
 * in the inherited isPrepared flag. getDataSourceList queries JDBCResource MBeans and turns each
 * connection pool in their JDBCStats into a JMXDataSource that holds the pool statistics under
 * dbstatKey. Every count method calls getDataSourceList again, so each lookup re-reads the server.
 * Any failure clears isPrepared, and later lists come back empty until init succeeds again.
 */
package aries.runtime.jmx.datasource;

import aries.base.log.Logger;
import aries.runtime.StrictAssociateConfigValue;
import aries.runtime.recorder.db.AbstractDataSourceMonitor;
import aries.runtime.recorder.db.JMXDataSource;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.JDBCConnectionPoolStats;
import javax.management.j2ee.statistics.JDBCStats;
import javax.naming.Context;

import jeus.management.RemoteMBeanServerFactory;
import jeus.management.j2ee.JDBCResourceMBean;

/**
 * [Override] JEUS 6 환경 DATASOURCE 모니터링을 위한 구현
 */
public class DataSourceJeus6 extends AbstractDataSourceMonitor {
    // Data Source Name List
    private final List<JMXDataSource> dataSourceList = new CopyOnWriteArrayList<>();
    private MBeanServerConnection mbeanServerConnection = null;
    /**
     * Property key under which each entry stores its JDBCConnectionPoolStats; the count methods
     * read the statistics back under this same key.
     */
    private String dbstatKey = "jeus.cpStats";

    /**
     * Default Constructor
     */
    public DataSourceJeus6() {
    }

    /**
     * Appends the fixed suffix to the caller's prefix, e.g. "app" gives "app.cpStats".
     */
    public DataSourceJeus6(String dbstatKey) {
        this.dbstatKey = dbstatKey + ".cpStats";
    }

    /**
     * Returns whether a connection was obtained. A null connection or any exception leaves
     * isPrepared false, and exceptions are logged rather than thrown.
     */
    @Override
    public boolean init() {
        Hashtable<String, Object> env = newEnv();
        try {
            // When checkEmptyValue returns true for the configured server name, a dedicated
            // connection to that name is opened; otherwise the default MBean server for the
            // environment is used.
            if(checkEmptyValue(StrictAssociateConfigValue.getJmxServerNameForJeus())){
                Logger.info("I012", "Jeus JMXConnector JNDI name = [" + StrictAssociateConfigValue.getJmxServerNameForJeus() + "]");
                mbeanServerConnection = RemoteMBeanServerFactory.getDedicatedMBeanServer(env, StrictAssociateConfigValue.getJmxServerNameForJeus(), true);
            }else{
                mbeanServerConnection = RemoteMBeanServerFactory.getMBeanServer(env);
            }
            isPrepared = (mbeanServerConnection != null);
            initLog();
        } catch (Exception e) {
            isPrepared = false;
            Logger.info("I012", e);
        }
        return isPrepared;
    }

    /**
     * The provider URL is host:port when checkEmptyValue returns true for the port, e.g.
     * "localhost" and "9736" give "localhost:9736"; otherwise it is the host alone. Principal and
     * credentials are each added only when their own check passes.
     */
    private Hashtable<String, Object> newEnv() {
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "jeus.jndi.JNSContextFactory");
        env.put(Context.URL_PKG_PREFIXES, "jeus.jndi.jns.url");
        if (checkEmptyValue(StrictAssociateConfigValue.getJmxPort())) {
            env.put(Context.PROVIDER_URL, StrictAssociateConfigValue.getJmxHost() + ":" + StrictAssociateConfigValue.getJmxPort());
            Logger.info("I012", "Jeus JMX Provider URL = " + StrictAssociateConfigValue.getJmxHost() + ":" + StrictAssociateConfigValue.getJmxPort());
        } else {
            env.put(Context.PROVIDER_URL, StrictAssociateConfigValue.getJmxHost());
            Logger.info("I012", "Jeus JMX Provider URL = " + StrictAssociateConfigValue.getJmxHost());
        }

        if (checkEmptyValue(StrictAssociateConfigValue.getJmxUser())) {
            env.put(Context.SECURITY_PRINCIPAL, StrictAssociateConfigValue.getJmxUser());
        }
        if (checkEmptyValue(StrictAssociateConfigValue.getJmxPassword())) {
            env.put(Context.SECURITY_CREDENTIALS, StrictAssociateConfigValue.getJmxPassword());
        }

        return env;
    }

    /**
     * Clears and refills the same list object on each call, so a reference returned earlier
     * changes too. It adds one entry per connection pool, keyed and named by the pool's data
     * source name. Nothing is queried unless isPrepared is set. If an exception occurs part-way,
     * entries added before it stay and isPrepared is cleared.
     */
    @Override
    public List<JMXDataSource> getDataSourceList() {

        dataSourceList.clear();
        try {
            if (isPrepared) {
                Set<ObjectInstance> mbeans = getJdbcMbeans();

                for (ObjectInstance instance : mbeans) {
                    //JDBC resource name
                    ObjectName jdbcResourceMBeanName = instance.getObjectName();
                    JDBCResourceMBean jdbcResource =
                            MBeanServerInvocationHandler.newProxyInstance(mbeanServerConnection, jdbcResourceMBeanName, JDBCResourceMBean.class, false);
                    JDBCStats jdbcStats = (JDBCStats) jdbcResource.getstats();
                    for (JDBCConnectionPoolStats cpStats : jdbcStats.getConnectionPools()) {
                        JMXDataSource jmxDataSource = new JMXDataSource(cpStats.getJdbcDataSource());
                        jmxDataSource.setJndiName(cpStats.getJdbcDataSource());
                        jmxDataSource.putProperty(this.dbstatKey, cpStats);
                        dataSourceList.add(jmxDataSource);
                    }
                }
            }
        } catch (Exception e) {
            isPrepared = false;
            Logger.info("I012", e);
        }

        return dataSourceList;
    }

    /**
     * Returns the upper bound of the matching pool's pool-size statistic, cast to int, or 0 when
     * no pool has that key.
     */
    @Override
    public int getMaxCount(String dataSourceName) {
        List<JMXDataSource> list = getDataSourceList();
        for (JMXDataSource dataSource : list) {
            if (dataSource.getKey().equals(dataSourceName)) {
                JDBCConnectionPoolStats cpStats = (JDBCConnectionPoolStats) dataSource.getProperty(this.dbstatKey);
                return (int) cpStats.getPoolSize().getUpperBound();
            }
        }
        return 0;
    }

    @Override
    public int getIdleCount(String dataSourceName) {
        List<JMXDataSource> list = getDataSourceList();
        for (JMXDataSource dataSource : list) {
            if (dataSource.getKey().equals(dataSourceName)) {
                return (int) ((JDBCConnectionPoolStats) (dataSource.getProperty(this.dbstatKey))).getFreePoolSize().getCurrent();
            }
        }
        return 0;
    }

    /**
     * Active count is the current pool size minus the current free size, e.g. 10 pooled with 3
     * free gives 7; returns 0 when no pool matches.
     */
    @Override
    public int getActiveCount(String dataSourceName) {
        List<JMXDataSource> list = getDataSourceList();
        for (JMXDataSource dataSource : list) {
            if (dataSource.getKey().equals(dataSourceName)) {
                JDBCConnectionPoolStats cpStats = (JDBCConnectionPoolStats) dataSource.getProperty(this.dbstatKey);
                return (int) (cpStats.getPoolSize().getCurrent() - cpStats.getFreePoolSize().getCurrent());
            }
        }
        return 0;
    }

    /**
     * Returns -1 for every name; this monitor reports no available or allocated count.
     */
    @Override
    public int getAvailable(String name) {
        return -1;
    }

    @Override
    public int getAllocated(String name) {
        return -1;
    }

    /**
     * The trailing ",*" makes the name a pattern, and a configured server name adds a JMXManager
     * key to narrow it. On failure isPrepared is cleared and an empty set is returned, so
     * getDataSourceList adds nothing.
     */
    private Set<ObjectInstance> getJdbcMbeans() {
        try {
            ObjectName objectName;

            if(checkEmptyValue(StrictAssociateConfigValue.getJmxServerNameForJeus())){
                objectName = new ObjectName("JEUS:j2eeType=JDBCResource,JMXManager=" +StrictAssociateConfigValue.getJmxServerNameForJeus()+",*");
            }else{
                objectName = new ObjectName("JEUS:j2eeType=JDBCResource,*");
            }

            return mbeanServerConnection.queryMBeans(objectName, null);
        } catch (Exception e) {
            isPrepared = false;
            Logger.info("I012", e);
        }
        return new HashSet<>();
    }

}
