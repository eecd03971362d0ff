/*
 * External-call hooks: start takes a type byte plus origin and target identifiers and returns a
 * token, null by default; end takes a return value, a stat and a throwable.
 */
package aries.base.profile;

import aries.base.Parameter;

public interface IProfileExternalCall {

    default Object start(byte type, int originHash, String originFullDescriptor, int hash, String name,
            Parameter parameter) {
        return null;
    }

    default void end(Object returnValue, Object stat, Throwable throwable) {}
}
