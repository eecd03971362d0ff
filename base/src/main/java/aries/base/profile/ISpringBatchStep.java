/*
 * Batch step hooks: a construction notice, start by Parameter or InternalContext returning a
 * token, end, addProfile with a long callee, and identityHashCode, which returns 0 by default
 * whatever stepExecution is.
 */
package aries.base.profile;

import aries.base.Parameter;
import aries.base.context.InternalContext;

public interface ISpringBatchStep {

    default void constructor(int hash, String fullDescriptor, Object object) {}

    default Object start(int hash, String fullDescriptor, Parameter parameter) {
        return null;
    }

    default Object start(int hash, String fullDescriptor, InternalContext internalContext) {
        return null;
    }

    default void end(Object stat, Throwable throwable) {}

    default void addProfile(Object object, long callee) {}

    default int identityHashCode(Object stepExecution) {
        return 0;
    }
}
