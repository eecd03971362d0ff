/*
 * Inherits all behaviour from DataSourceTomcat9 without adding or overriding anything.
 */
package aries.runtime.jmx.datasource;

public class DataSourceTomcat10 extends DataSourceTomcat9 {

}
