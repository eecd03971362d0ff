/*
 * Thread hooks covering creation from a master thread by name or by parent, end with a throwable,
 * construction and invocation; invokeStart returns null by default, and the rest do nothing.
 */
package aries.base.profile;

public interface IProfileThread {

    default void profile(Thread master, String name) {}

    default void profile(Thread master, Thread parentThread) {}

    default void end(Thread thread, Throwable throwable) {}

    default void constructor(Object object) {}

    default Object invokeStart(Object object) {
        return null;
    }

    default void invokeEnd(Object object, Throwable thr) {}
}
