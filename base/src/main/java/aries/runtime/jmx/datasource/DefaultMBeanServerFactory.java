/*
 * Provides one shared MBeanServerFactory that returns the JVM's platform MBean server.
 */
package aries.runtime.jmx.datasource;

import java.lang.management.ManagementFactory;

public class DefaultMBeanServerFactory {

    private DefaultMBeanServerFactory() {
    }

    public static final MBeanServerFactory INSTANCE = ManagementFactory::getPlatformMBeanServer;

}
