/*
 * Connection hooks: open returns a token, null by default, and close takes a stat and a throwable.
 */
package aries.base.profile;

public interface IProfileDBConnection {

    default Object open(int hash, String fullDescriptor, Object pool) {
        return null;
    }

    default void close(Object stat, Throwable thr) {}
}
