/*
 * Receives the bound parameter values ProfileSQL forwards, with one overload per value type for
 * both index and name keys plus register and clear; every default is empty, so an implementation
 * overrides only the types it records.
 */
package aries.base.profile;

import aries.base.Parameter;

public interface ProfileSQLParameter {
    /**
     * Overload choice happens at compile time, so a primitive type an implementation does not
     * override lands in its own empty default here, not in the Object overload.
     */
    default void set(Object stmt, Object parameter, int parameterIndex, boolean value) {
    }
    default void set(Object stmt, Object parameter, int parameterIndex, int value) {
    }
    default void set(Object stmt, Object parameter, int parameterIndex, float value) {
    }
    default void set(Object stmt, Object parameter, int parameterIndex, long value) {
    }
    default void set(Object stmt, Object parameter, int parameterIndex, double value) {
    }
    default void set(Object stmt, Object parameter, int parameterIndex, String value) {
    }
    default void set(Object stmt, Object parameter, int parameterIndex, Object value) {
    }
    default void set(Object stmt, Object parameter, String parameterName, boolean value) {
    }
    default void set(Object stmt, Object parameter, String parameterName, int value) {
    }
    default void set(Object stmt, Object parameter, String parameterName, float value) {
    }
    default void set(Object stmt, Object parameter, String parameterName, long value) {
    }
    default void set(Object stmt, Object parameter, String parameterName, double value) {
    }
    default void set(Object stmt, Object parameter, String parameterName, String value) {
    }
    default void set(Object stmt, Object parameter, String parameterName, Object value) {
    }
    default void register(Parameter parameter) {
    }
    default void clear(Object stmt, Object parameter) {
    }
}
