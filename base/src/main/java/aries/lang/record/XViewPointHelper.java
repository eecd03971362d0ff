/*
 * Byte view-point codes; equal codes, such as the three set to 3, cannot be told apart.
 */
package aries.lang.record;

public interface XViewPointHelper {

    byte XVIEW_JAVA_HTTP = 1;
    byte XVIEW_NET_HTTP = 2;
    byte XVIEW_PHP_HTTP = 5;
    byte XVIEW_PYTHON_HTTP = 6;

    byte XVIEW_JAVA_AP = 3;
    byte XVIEW_NET_AP = 4;

    byte XVIEW_TP_MONITOR = 21;

    byte XVIEW_SPRING_BATCH = 3;

    byte XVIEW_REACTIVE = 3;

}
