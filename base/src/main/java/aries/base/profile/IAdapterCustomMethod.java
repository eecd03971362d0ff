/*
 * Hooks for custom-method profiling: start returns a token, null by default, and end later
 * receives a token as stat.
 */
package aries.base.profile;

import aries.base.ParameterWrapper;

public interface IAdapterCustomMethod {

    default Object start(int originHash, String originFullDescriptor, int hash, String fullDescriptor, ParameterWrapper parameterWrapper) {
        return null;
    }

    default void end(Object returnValue, Object stat, Throwable throwable) {}
}
