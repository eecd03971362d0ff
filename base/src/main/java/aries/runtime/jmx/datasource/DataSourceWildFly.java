/*
 * Monitors WildFly data source pools by reading JSON from the server's HTTP management interface.
 * init optionally installs credentials, then counts as prepared when the datasources subsystem
 * resource can be fetched. getDataSourceList parses that resource, keeps names from both the
 * data-source and xa-data-source sections, and records XA names so later per-pool URLs use the XA
 * path. Each count method issues its own HTTP request for the pool or pool-statistics resource.
 * Every failed fetch or parse clears isPrepared, which only init sets back to true.
 */
package aries.runtime.jmx.datasource;

import aries.base.log.Logger;
import aries.json.JSONArray;
import aries.json.JSONObject;
import aries.json.JSONUtil;
import aries.runtime.StrictAssociateConfigValue;
import aries.runtime.recorder.db.DataSourceMonitor;
import aries.runtime.recorder.db.JMXDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Data Source mechanism을 위한 WildFly 구현
 */
public class DataSourceWildFly implements DataSourceMonitor {

    private final static String RESOURCE_PREFIX = "/management/subsystem/datasources/data-source/";
    private final static String XA_RESOURCE_PREFIX = "/management/subsystem/datasources/xa-data-source/";
    /**
     * Subsystem resource with runtime attributes; getDataSourceList reads its data-source and
     * xa-data-source sections, keyed by name.
     */
    private final static String RESOURCE_KEY = "/management/subsystem/datasources/?include-runtime=true&json.pretty=true";
    private final static String DATA_SOURCE = "data-source";
    private final static String XA_DATA_SOURCE = "xa-data-source";
    private final static String STATISTICS_ENABLED = "statistics-enabled";
    private final static String MAX_COUNT = "max-pool-size";
    final static String ALLOCATED_COUNT = "ActiveCount";
    final static String AVAILABLE_COUNT = "AvailableCount";
    final static String NULL_STR = "null";

    /**
     * Read buffer reused by every getData call; bytes are decoded with the platform default
     * charset.
     */
    private byte[] buff = new byte[4096];

    // Data Source Name List
    private final List<JMXDataSource> dataSourceList = new CopyOnWriteArrayList<JMXDataSource>();

    // XA Data Source Name List
    private final Set<String> xaDataSourceNames = ConcurrentHashMap.newKeySet();

    /**
     * getDataSourceList and the count methods fetch regardless of this flag; they only clear it on
     * failure.
     */
    private boolean isPrepared = false;

    /**
     * Success depends only on whether the subsystem resource returns a body; the body is not
     * parsed here.
     */
    @Override
    public boolean init() {

        // Call authentication before jmx method
        if (StrictAssociateConfigValue.getJmxUser() != null && !StrictAssociateConfigValue.getJmxUser().isEmpty()
                && StrictAssociateConfigValue.getJmxPassword() != null && !StrictAssociateConfigValue.getJmxPassword().isEmpty()) {

            // Runs only when both user and password are non-empty, and installs the JVM-wide
            // default Authenticator that HttpURLConnection consults for every later request.
            authentication(StrictAssociateConfigValue.getJmxUser(), StrictAssociateConfigValue.getJmxPassword());
        }

        // Retrive DataSource List
        isPrepared = (getData(RESOURCE_KEY) != null);
        initLog();
        return isPrepared;

    }

    @Override
    public boolean isPrepared() {
        return isPrepared;
    }

    private void initLog() {
        if (isPrepared) {
            Logger.info("I012", "DataSourceRecorder for JMX Object init success.");
        } else {
            Logger.info("I012", "DataSourceRecorder for JMX Object init failed.");
        }
    }

    /**
     * Each key of a section object is a data source name; a section with no keys yields one empty
     * name instead of an empty array.
     */
    private String[] getDataSourceNames(Object jo) {

        JSONObject o = (JSONObject) jo;
        String[] dsNames = JSONObject.getNames(o);

        if (dsNames == null) {
            return new String[]{""};    //When data source does not exist
        } else {
            return dsNames;
        }

    }

    /**
     * Each accepted name is used as both key and JNDI name; names rejected by getStatisticEnable
     * are skipped.
     */
    private void addDataSource(String[] dsNames, List<JMXDataSource> dataSourceList) {
        for (String dsName : dsNames) {
            if (getStatisticEnable(dsName)) { //statistics-enable check : If it is false, other information cannot be queried.
                JMXDataSource datasource = new JMXDataSource(dsName);
                datasource.setJndiName(dsName);
                dataSourceList.add(datasource);
            }
        }
    }

    private Properties getDataSourceStatisticsAttributes(String dsName) {
        return deserialize(getData(resourcePrefix(dsName) + dsName + "/statistics/pool?include-runtime=true&json.pretty=true"));
    }

    private Properties getDataSourceAttributes(String dsName) {
        return deserialize(getData(resourcePrefix(dsName) + dsName + "/pool?include-runtime=true&json.pretty=true"));
    }

    /**
     * Picks the path by whether the name was seen in the XA section, e.g. a non-XA "ExampleDS"
     * pool resource is RESOURCE_PREFIX + "ExampleDS/pool?include-runtime=true&json.pretty=true".
     */
    private String resourcePrefix(String dsName) {
        return xaDataSourceNames.contains(dsName) ? XA_RESOURCE_PREFIX : RESOURCE_PREFIX;
    }

    /**
     * A null body passes through as null. A parse failure or non-object result is logged, clears
     * isPrepared and also yields null.
     */
    private Properties deserialize(String data) {
        if (data == null) {
            return null;
        }
        try {
            return (Properties) JSONUtil.deserialize(data);
        } catch (Exception exception) {
            isPrepared = false;
            Logger.info("I012", exception);
        }
        return null;
    }

    /**
     * Rebuilds the shared list on each call. Only an object response is handled; an array response
     * is logged and leaves the list empty. XA names are added to xaDataSourceNames but not removed
     * here.
     */
    @Override
    public List<JMXDataSource> getDataSourceList() {
        dataSourceList.clear();
        String data = getData(RESOURCE_KEY); //get datasource list
        if (data == null) {
            return dataSourceList;
        }

        try {
            Object jsonObj = JSONUtil.deserialize(data);

            if (jsonObj instanceof Properties) {  //Single

                JSONObject jo = new JSONObject((Properties) jsonObj);
                Object dataSource = jo.get(DATA_SOURCE);
                Object xaDataSource = jo.get(XA_DATA_SOURCE);

                if (dataSource instanceof JSONObject) {
                    addDataSource(getDataSourceNames(dataSource), dataSourceList);
                }
                if (xaDataSource instanceof JSONObject) {
                    String[] xaDsNames = getDataSourceNames(xaDataSource);
                    xaDataSourceNames.addAll(Arrays.asList(xaDsNames));
                    addDataSource(xaDsNames, dataSourceList);
                }

            } else if (jsonObj instanceof JSONArray) {  //Multi
                //not supported
                Logger.info("I012", "list type: " + jsonObj);
            }
        } catch (Exception exception) {
            isPrepared = false;
            Logger.info("I012", exception);
        }
        return dataSourceList;
    }

    /**
     * Reads max-pool-size from the pool resource and parses its text, e.g. "20" gives 20. A
     * missing attribute, failed request or the text "null" gives -1.
     */
    @Override
    public int getMaxCount(String name) {
        Object count = getDataSourceAttribute(name, MAX_COUNT);
        if (count != null && !NULL_STR.equals(count.toString())) {
            return Integer.parseInt(count.toString());
        }

        return -1;
    }

    /**
     * Active and idle counts are not read from WildFly; both return -1 for every name.
     */
    @Override
    public int getActiveCount(String name) {
        return -1;
    }

    @Override
    public int getIdleCount(String name) {
        return -1;
    }

    /**
     * Reads AvailableCount from the pool statistics resource, one HTTP request per call, and
     * returns -1 when it is absent or "null"; getAllocated does the same with ActiveCount.
     */
    @Override
    public int getAvailable(String name) {
        Object count = getDataSourceStatisticsAttribute(name, AVAILABLE_COUNT);
        if (count != null && !NULL_STR.equals(count.toString())) {
            return Integer.parseInt(count.toString());
        }

        return -1;
    }

    @Override
    public int getAllocated(String name) {
        Object count = getDataSourceStatisticsAttribute(name, ALLOCATED_COUNT);
        if (count != null && !NULL_STR.equals(count.toString())) {
            return Integer.parseInt(count.toString());
        }
        return -1;
    }

    /**
     * Generic attribute lookup returns null for every name and attribute.
     */
    @Override
    public Object getAttribute(String name, String attribute) {
        return null;
    }

    /**
     * statistics-enabled == true -> It can query additional information.
     * statistics-enabled == false -> Other information cannot be queried.
     */
    private boolean getStatisticEnable(String name) {
        // Without the statistics check configured, every data source is accepted
        if (!StrictAssociateConfigValue.statisticsEnabledForJboss()) {
            // No request is made in this case.
            return true;
        }

        boolean result = false;
        // A missing attribute or failed request leaves result false, so the data source is left
        // out of the list.
        Object enable = getDataSourceStatisticsAttribute(name, STATISTICS_ENABLED);

        if (enable != null) {
            result = Boolean.parseBoolean(enable.toString());
        }

        if (!result) {
            Logger.debug("I012", "WildFly JMX API not supported. see the standalone.xml (<datasource ... statistics-enabled attribute>)");
        }

        return result;
    }

    /**
     * Returns the attributes of the DataSource
     *
     * @return if have no object or exception, return null.
     */
    Object getDataSourceStatisticsAttribute(String dataSourceName, String attributeName) {

        Properties properties = getDataSourceStatisticsAttributes(dataSourceName);
        if (properties != null) {
            return properties.get(attributeName);
        }
        return null;
    }

    Object getDataSourceAttribute(String dataSourceName, String attributeName) {
        Properties properties = getDataSourceAttributes(dataSourceName);
        if (properties != null) {
            return properties.get(attributeName);
        }
        return null;
    }

    private static void authentication(final String name, final String password) {

        Authenticator auth = new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(name, password.toCharArray());
            }
        };

        Authenticator.setDefault(auth);
    }

    private String getData(String key) {

        InputStream is = null;
        HttpURLConnection conn = null;
        int size;
        StringBuilder result = new StringBuilder();
        String host = StrictAssociateConfigValue.getJmxHost();
        if (host == null)
            return null;
        try {

            if (host != null && !host.startsWith("http://")) {
                host = "http://" + host;
            }

            URL url = new URL(host + ":" + StrictAssociateConfigValue.getJmxPort() + key);
            conn = (HttpURLConnection) url.openConnection();
            is = conn.getInputStream();

            while ((size = is.read(buff)) != -1) {
                result.append(new String(buff, 0, size));
            }
            return result.toString();
        } catch (Throwable thr) {
            isPrepared = false;
            Logger.info("I012", host + ":" + StrictAssociateConfigValue.getJmxPort() + key);
            Logger.info("I012", thr.getMessage());
            return null;
        } finally {
            // The stream is closed and the connection released after both success and failure;
            // close errors are only logged at debug level.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException exception) {
                Logger.debug("I012", exception);
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

}
