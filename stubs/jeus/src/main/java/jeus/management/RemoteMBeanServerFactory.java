/*
 * Stand-in for JEUS's jeus.management.RemoteMBeanServerFactory (the JEUS application server is not served by any
 * registry). It has only the members that aries.runtime.jmx.datasource.DataSourceJeus6/7 call. Outside a JEUS
 * server there is no JEUS JMX connector to look up, so it answers the JVM's own platform MBean server, where
 * JEUS:j2eeType=JDBCResource MBeans can be registered for a try.
 */
package jeus.management;

import java.lang.management.ManagementFactory;
import java.util.Hashtable;

import javax.management.MBeanServerConnection;

public class RemoteMBeanServerFactory {

    /** JEUS 6 form. */
    public static MBeanServerConnection getDedicatedMBeanServer(Hashtable<String, Object> env, String jmxManagerName, boolean dedicated) {
        return ManagementFactory.getPlatformMBeanServer();
    }

    /** JEUS 7 form. */
    public static MBeanServerConnection getDedicatedMBeanServer(String jmxManagerName, Hashtable<String, Object> env) {
        return ManagementFactory.getPlatformMBeanServer();
    }

    public static MBeanServerConnection getMBeanServer(Hashtable<String, Object> env) {
        return ManagementFactory.getPlatformMBeanServer();
    }
}
