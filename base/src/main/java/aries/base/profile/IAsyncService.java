/*
 * Async-service hooks, all no-ops by default; start returns null unless overridden, and the end
 * overloads accept a stat and a throwable.
 */
package aries.base.profile;

public interface IAsyncService {

    default Object start(int hash, String fullDescriptor, Object object) {
        return null;
    }

    default void constructor(int hash, String fullDescriptor, Object object) {}

    default void end() {}

    default void end(Throwable throwable) {}

    default void end(Object stat, Throwable throwable) {}
}
