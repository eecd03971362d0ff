/*
 * Hooks with a three-argument start and a six-argument start that also takes a type byte, both
 * returning null by default, an end receiving the return value and a stat, and naming, which
 * returns an empty string unless overridden.
 */
package aries.base.profile;

import aries.base.Parameter;

public interface ISpringBoot3 {

    default Object start(int hash, String fullDescriptor, Parameter parameter) {
        return null;
    }

    default Object start(byte type, int originHash, String originFullDescriptor, int hash, String fullDescriptor,
            Parameter parameter) {
        return null;
    }

    default void end(Object returnValue, Object stat, Throwable throwable) {}

    default String naming(int hash, String fullDescriptor, Object returnValue) {
        return "";
    }
}
