/*
 * MongoDB operation and cursor hooks: start returns a token for end, and the other hooks are
 * no-ops by default.
 */
package aries.base.profile;

public interface IProfileMongoDB {

    default Object start(Object self, String methodName, int hash, String fullDescriptor, Object parms) {
        return null;
    }

    default void end(Object stat, Throwable thr) {}

    default void cursorOpen(Object cursor, Object resultSet) {}

    default void cursorClose(Object cursor, Object resultSet) {}

    /**
     * The default returns false regardless of the hasNext argument.
     */
    default boolean cursorHasNext(boolean hasNext, Object cursor, Object resultSet) {
        return false;
    }

    default void cursorNext(Object cursor, Object resultSet) {}
}
