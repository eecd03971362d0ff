/*
 * Exception hooks taking a throwable, optionally with an associated object; both do nothing by
 * default.
 */
package aries.base.profile;

public interface IProfileException {

    default void profile(Throwable thr) {}

    default void profile(Object obj, Throwable thr) {}
}
