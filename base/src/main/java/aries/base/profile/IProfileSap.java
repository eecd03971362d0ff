/*
 * Named start and end hooks; programName returns an empty string unless overridden.
 */
package aries.base.profile;

public interface IProfileSap {

    default void start(String name) {}

    default void end() {}

    default String programName() {
        return "";
    }
}
