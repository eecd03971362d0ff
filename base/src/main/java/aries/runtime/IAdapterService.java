/*
 * Callbacks around a service call: a reject check, start and end with the active service, and
 * performance interception. The defaults of rboolean, rint and rObject return false, 0 and null.
 */
package aries.runtime;

import aries.base.ParameterWrapper;

public interface IAdapterService {

    default boolean reject(String className, ParameterWrapper parameterWrapper) {
        return false;
    }

    default boolean rboolean(Object arg0) {
        return false;
    }

    default int rint(Object arg0) {
        return 0;
    }

    default Object rObject(Object arg0) {
        return null;
    }

    default void start(String className, ParameterWrapper parameterWrapper, Object activeService) {
    }

    default void end(Object returnValue, Object activeService, Throwable throwable) {
    }

    default void interceptServicePerformance(Object arg0) {
    }
}
