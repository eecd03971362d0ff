/*
 * Base for Tomcat data source monitors. It turns DataSource MBean object names into JMXDataSource
 * entries and maps max, active and idle counts to Tomcat pool attribute names read through
 * getAttributeValue. Available and allocated counts are -1 for every name.
 */
package aries.runtime.jmx.datasource;

import aries.runtime.recorder.db.AbstractDataSourceMonitor;
import aries.runtime.recorder.db.JMXDataSource;

public abstract class DataSourceTomcat extends AbstractDataSourceMonitor {
    static final String RESOURCE = "Catalina:type=DataSource,*";
    protected static final String MAX_ACTIVE = "maxActive";
    private static final String ACTIVE_COUNT = "numActive";
    private static final String IDLE_COUNT = "numIdle";

    private static final String START_CONTEXT = "context=";
    private static final String START_NAME = "name=";

    private static final String COMMA = ",";

    /**
     * Given Catalina:type=DataSource,context=/app,class=javax.sql.DataSource,name="jdbc/db", the
     * context is the text after "context=" up to the next comma, "/app", so a comma must follow
     * it. The JNDI name is everything after "name=" minus its first and last characters,
     * "jdbc/db", so name must be last and quoted.
     */
    JMXDataSource createJMXDataSource(String objString) {
        JMXDataSource dataSource = new JMXDataSource(objString);

        int fromIndex = objString.indexOf(START_CONTEXT);
        if(fromIndex > 0){
            String subString = objString.substring(fromIndex + START_CONTEXT.length());
            dataSource.setContextName(subString.substring(0, subString.indexOf(COMMA)));
        }

        fromIndex = objString.indexOf(START_NAME);
        if(fromIndex > 0){
            String subString = objString.substring(fromIndex + START_NAME.length());
            dataSource.setJndiName(subString.substring(1, subString.length()-1));
        }

        return dataSource;
    }

    @Override
    public int getMaxCount(String name) {
        return getAttributeValue(name, MAX_ACTIVE);
    }

    @Override
    public int getActiveCount(String name) {
        return getAttributeValue(name, ACTIVE_COUNT);
    }

    @Override
    public int getIdleCount(String name) {
        return getAttributeValue(name, IDLE_COUNT);
    }

    @Override
    public int getAvailable(String name) {
        return -1;
    }

    @Override
    public int getAllocated(String name) {
        return -1;
    }
}
