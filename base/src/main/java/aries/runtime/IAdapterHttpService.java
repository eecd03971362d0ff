/*
 * Callbacks around an HTTP service: reject checks, start and end, performance interception and
 * exception text. The defaults never reject, do nothing and return null, so implementors override
 * only what they need.
 */
package aries.runtime;

public interface IAdapterHttpService {
    default boolean reject(Object request, Object response, Object activeService) {
        return false;
    }

    default boolean rejectMessage(Object request, Object response, Object activeService) {
        return false;
    }

    default void start(Object request, Object response, Object activeService) {
    }

    default void end(Object request, Object response, Object activeService, Throwable throwable) {
    }

    default void interceptServicePerformance(Object arg0) {
    }

    default String catchException(Throwable throwable) {
        return null;
    }
}
