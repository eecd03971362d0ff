/*
 * Batch hooks: start returns a token, null by default, and end takes a stat and any throwable.
 */
package aries.base.profile;

import aries.base.Parameter;

public interface IProfileSpringBatch {

    default Object start(int hash, String fullDescriptor, Parameter parameter) {
        return null;
    }

    default void end(Object stat, Throwable thr) {}
}
