package aries.runtime.jmx.datasource;

import javax.management.MBeanServer;
import javax.naming.NamingException;

/**
 * Gives the MBean server that holds the connection pool MBeans.
 */
@FunctionalInterface
public interface MBeanServerFactory {

    MBeanServer getMBeanServerOrNull() throws NamingException;
}
