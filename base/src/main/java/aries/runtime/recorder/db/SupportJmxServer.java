package aries.runtime.recorder.db;

import aries.runtime.jmx.datasource.DataSourceJeus6;
import aries.runtime.jmx.datasource.DataSourceJeus7;
import aries.runtime.jmx.datasource.DataSourceTomcat10;
import aries.runtime.jmx.datasource.DataSourceTomcat9;
import aries.runtime.jmx.datasource.DataSourceWildFly;
import aries.runtime.jmx.datasource.HikariCP3;

/**
 * The servers whose data sources can be read, by the name given in datasource_jmx_server.
 */
enum SupportJmxServer {
    JEUS6 {
        @Override
        DataSourceMonitor newInstance(String name) {
            return new DataSourceJeus6(name);
        }
    },
    JEUS7 {
        @Override
        DataSourceMonitor newInstance(String name) {
            return new DataSourceJeus7(name);
        }
    },
    TOMCAT9 {
        @Override
        DataSourceMonitor newInstance(String name) {
            return new DataSourceTomcat9();
        }
    },
    TOMCAT10 {
        @Override
        DataSourceMonitor newInstance(String name) {
            return new DataSourceTomcat10();
        }
    },
    WILDFLY {
        @Override
        DataSourceMonitor newInstance(String name) {
            return new DataSourceWildFly();
        }
    },
    HIKARICP3 {
        @Override
        DataSourceMonitor newInstance(String name) {
            return new HikariCP3();
        }
    };

    /**
     * @param name the configured name in lower case; the JEUS monitors key their pool statistics by it
     */
    abstract DataSourceMonitor newInstance(String name);
}
