/*
 * Lifecycle and redefinition hooks for a module; every method defaults to doing nothing, so
 * implementers override only what they need.
 */
package aries.base;

import java.util.List;

public interface IModuleMain {

    default void start() {
    }

    default void stop() {
    }

    default void reset(String key)
    {
    }

    default void trigger() {
    }

    default void apply() {
    }

    default void redefine(int pointCutInfo, String key)
    {
    }

    default void redefine(List<String> list, int type)
    {
    }
}
