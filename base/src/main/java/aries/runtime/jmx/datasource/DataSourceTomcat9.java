package aries.runtime.jmx.datasource;

import aries.runtime.recorder.db.JMXDataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.ObjectName;

/**
 * Monitors the DBCP2 pools of Tomcat 8.5 and later through their "Catalina:type=DataSource" MBeans, whose
 * maximum is "maxTotal".
 */
public class DataSourceTomcat9 extends DataSourceTomcat {
    private static final String MAX_TOTAL = "maxTotal";
    /** key of the MBeans DBCP2 registers for each pooled connection */
    private static final String CONNECTION_POOL = "connectionpool";

    private final List<JMXDataSource> dataSourceList = new CopyOnWriteArrayList<JMXDataSource>();

    @Override
    public List<JMXDataSource> getDataSourceList() {
        dataSourceList.clear();
        for (ObjectName objectName : queryNames(RESOURCE)) {
            if (objectName.getKeyProperty(CONNECTION_POOL) == null) {
                dataSourceList.add(createJMXDataSource(objectName.toString()));
            }
        }
        return dataSourceList;
    }

    @Override
    public int getMaxCount(String name) {
        return getAttributeValue(name, MAX_TOTAL);
    }
}
