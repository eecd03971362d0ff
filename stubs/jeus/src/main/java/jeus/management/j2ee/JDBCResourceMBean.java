/*
 * Stand-in for JEUS's jeus.management.j2ee.JDBCResourceMBean (the JSR-77 JDBCResource managed object of a JEUS
 * server); only the member that aries.runtime.jmx.datasource.DataSourceJeus6/7 call.
 */
package jeus.management.j2ee;

import javax.management.j2ee.statistics.Stats;

public interface JDBCResourceMBean {

    Stats getstats();
}
