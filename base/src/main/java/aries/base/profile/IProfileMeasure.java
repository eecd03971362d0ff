/*
 * Measurement hooks: start returns a token, null by default, and the two end overloads take a
 * stat, one of them also taking the return value.
 */
package aries.base.profile;

import aries.base.Parameter;

public interface IProfileMeasure {

    default Object start(int hash, String fullDescriptor, Parameter parameter) {
        return null;
    }

    default void end(Object stat, Throwable throwable) {}

    default void end(Object returnValue, Object stat, Throwable thr) {}
}
