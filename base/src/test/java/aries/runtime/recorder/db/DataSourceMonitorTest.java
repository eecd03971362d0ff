package aries.runtime.recorder.db;

import org.junit.jupiter.api.Test;

import java.lang.management.ManagementFactory;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import static org.junit.jupiter.api.Assertions.*;

/**
 * datasource_jmx_server picks the monitor; the Tomcat 9 one reads the DBCP2 pools of its "Catalina:type=DataSource" MBeans.
 */
class DataSourceMonitorTest {

    /** the attributes as Tomcat's MBeans name them */
    public interface Dbcp2 {
        int getmaxTotal();
        int getnumActive();
        int getnumIdle();
    }

    public interface Connection {
        int getnumActive();
    }

    @Test
    void tomcatDataSourcesAreReadFromTheirPoolMBeans() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        String shop = "Catalina:type=DataSource,host=localhost,context=/shop,class=javax.sql.DataSource,name=\"jdbc/shop\"";
        server.registerMBean(new StandardMBean(new Dbcp2() {
            public int getmaxTotal() { return 20; }
            public int getnumActive() { return 3; }
            public int getnumIdle() { return 2; }
        }, Dbcp2.class), new ObjectName(shop));
        server.registerMBean(new StandardMBean(() -> 1, Connection.class), new ObjectName(shop + ",connectionpool=connections"));

        assertSame(DataSourceMonitor.NULL, DataSourceRecorder.INSTANCE.createDataSource("websphere"));
        DataSourceMonitor monitor = DataSourceRecorder.INSTANCE.createDataSource("Tomcat9");
        assertTrue(monitor.init());
        List<JMXDataSource> sources = monitor.getDataSourceList();
        assertEquals(1, sources.size());
        JMXDataSource pool = sources.get(0);
        assertEquals("jdbc/shop", pool.getJndiName());
        assertEquals("/shop", pool.getContextName());
        assertEquals(20, monitor.getMaxCount(pool.getKey()));
        assertEquals(3, monitor.getActiveCount(pool.getKey()));
        assertEquals(2, monitor.getIdleCount(pool.getKey()));
        assertTrue(monitor.isPrepared());
    }
}
