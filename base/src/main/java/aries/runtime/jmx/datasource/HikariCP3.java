/*
 * Finds HikariCP 3.x connection pools registered in the platform MBean server and reports their
 * connection counts through the AbstractDataSourceMonitor contract. getDataSourceList rebuilds the
 * shared list from a fresh MBean query on every call, and the count getters take the canonical
 * MBean name held by each returned JMXDataSource. Available and allocated counts are not read from
 * the pool; those getters return -1.
 */
package aries.runtime.jmx.datasource;

import aries.base.log.Logger;
import aries.runtime.recorder.db.AbstractDataSourceMonitor;
import aries.runtime.recorder.db.JMXDataSource;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.ObjectName;

/**
 * Monitors HikariCP 3.x pools through their "Pool ..." MBeans in the "com.zaxxer.hikari" domain.
 */
public class HikariCP3 extends AbstractDataSourceMonitor {
    /**
     * A CopyOnWriteArrayList lets a caller iterate a list returned earlier while a later call
     * clears and refills it, because iteration works on a snapshot.
     */
    private final List<JMXDataSource> dataSourceList = new CopyOnWriteArrayList<JMXDataSource>();

    @Override
    public List<JMXDataSource> getDataSourceList() {
        try {
            // The same list instance is emptied and reused, so pools that have disappeared since
            // the last call drop out.
            dataSourceList.clear();
            Set<ObjectName> mbeans = mBeanServer.queryNames(null, null);

            for (ObjectName objectName : mbeans) {
                String type = objectName.getKeyProperty("type");

                // For example, "com.zaxxer.hikari:type=Pool (HikariPool-1)" is kept, while
                // "type=PoolConfig (HikariPool-1)" is skipped because it lacks the space after
                // "Pool", and names with no type key are skipped too.
                if (type == null || !("com.zaxxer.hikari".equals(objectName.getDomain()) && type.startsWith("Pool "))) {
                    continue;
                }

                dataSourceList.add(createJMXDataSource(objectName, type));
            }
        } catch (Exception exception) {
            // Any failure during the query marks the monitor as not prepared and returns whatever
            // was collected before the failure.
            isPrepared = false;
            Logger.info("I012", exception);
        }

        return dataSourceList;
    }
    
    private JMXDataSource createJMXDataSource(ObjectName objectName, String type) {
        if (objectName == null) {
            return new JMXDataSource();
        }

        // The canonical name is the key that the count getters later receive, and the type value,
        // such as "Pool (HikariPool-1)", becomes the displayed JNDI name.
        JMXDataSource dataSource = new JMXDataSource(objectName.getCanonicalName());
        dataSource.setJndiName(type);

        return dataSource;
    }

    @Override
    public int getMaxCount(String name) {
        return getAttributeValue(name, "TotalConnections");
    }

    @Override
    public int getIdleCount(String name) {
        return getAttributeValue(name, "IdleConnections");
    }

    @Override
    public int getActiveCount(String name) {
        return getAttributeValue(name, "ActiveConnections");
    }

    /**
     * -1 means this monitor does not supply the value.
     */
    @Override
    public int getAvailable(String name) {
        return -1;
    }

    @Override
    public int getAllocated(String name) {
        return -1;
    }
}
