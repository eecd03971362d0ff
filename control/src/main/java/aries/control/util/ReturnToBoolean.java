/*
 * Boolean callback with no checked exceptions, used with the default-value form of Call.
 */
package aries.control.util;

public interface ReturnToBoolean {
    boolean call();
}
