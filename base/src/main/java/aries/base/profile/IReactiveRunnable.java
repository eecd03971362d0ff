/*
 * Reactive task hooks: a constructor notice, two start overloads (one of them also taking an
 * InternalContext) and three end overloads; start returns null and every other method does nothing
 * by default.
 */
package aries.base.profile;

import aries.base.context.InternalContext;

public interface IReactiveRunnable {

    default void constructor(int hash, String fullDescriptor, Object object) {}

    default Object start(int hash, String fullDescriptor, Object msg) {
        return null;
    }


    default Object start(int hash, String fullDescriptor, Object object, InternalContext internalContext) {
        return null;
    }

    default void end() {}

    default void end(Throwable throwable) {}

    default void end(Object stat, Throwable throwable) {}
}
