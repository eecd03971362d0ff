package aries.runtime.recorder.db;

import java.util.Collections;
import java.util.List;

/**
 * Reads the connection pools of the data sources of a server (datasource_jmx_server).
 */
public interface DataSourceMonitor {

    /** No server to read: never prepared, no data source. */
    DataSourceMonitor NULL = new DataSourceMonitor() {
        @Override
        public boolean init() {
            return false;
        }

        @Override
        public boolean isPrepared() {
            return false;
        }

        @Override
        public List<JMXDataSource> getDataSourceList() {
            return Collections.emptyList();
        }

        @Override
        public int getMaxCount(String name) {
            return -1;
        }

        @Override
        public int getActiveCount(String name) {
            return -1;
        }

        @Override
        public int getIdleCount(String name) {
            return -1;
        }

        @Override
        public int getAvailable(String name) {
            return -1;
        }

        @Override
        public int getAllocated(String name) {
            return -1;
        }

        @Override
        public Object getAttribute(String name, String attribute) {
            return null;
        }
    };

    /**
     * Connects to the server of the pools.
     * @return whether the pools can be read
     */
    boolean init() throws Exception;

    boolean isPrepared();

    List<JMXDataSource> getDataSourceList();

    int getMaxCount(String name);

    int getActiveCount(String name);

    int getIdleCount(String name);

    int getAvailable(String name);

    int getAllocated(String name);

    Object getAttribute(String name, String attribute);
}
