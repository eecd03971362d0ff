/*
 * File open and close hooks, both no-ops unless an implementation overrides them.
 */
package aries.base.profile;

public interface IProfileFile {

    default void openFile(Object o, Object file) {}

    default void closeFile(Object file) {}
}
