/*
 * Batch job hooks: start, with or without an InternalContext, returns a token (null by default),
 * and end takes a stat alongside any throwable.
 */
package aries.base.profile;

import aries.base.Parameter;
import aries.base.context.InternalContext;

public interface ISpringBatchJob {

    default Object start(int hash, String fullDescriptor, Parameter parameter) {
        return null;
    }

    default Object start(int hash, String fullDescriptor, Parameter parameter, InternalContext internalContext) {
        return null;
    }

    default void end(Object stat, Throwable thr) {}
}
