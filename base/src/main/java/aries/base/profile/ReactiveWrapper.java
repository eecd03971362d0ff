/*
 * Lets a replaceable IReactiveWrapper wrap a Callable, a Runnable or another publisher object
 * together with an extra object, but only while StrictAssociateBaseConfigValue.enable() is true.
 * When that flag is false, each overload returns its first argument unchanged.
 */
package aries.base.profile;

import aries.base.StrictAssociateBaseConfigValue;

import java.util.concurrent.Callable;

public class ReactiveWrapper {

    private ReactiveWrapper() {

    }

    private static IReactiveWrapper profile = new IReactiveWrapper() {

    };

    /**
     * A null impl resets the field to a fresh default delegate.
     */
    public static void set(IReactiveWrapper impl) {
        profile = (impl == null) ? new IReactiveWrapper() {

        } : impl;
    }

    /**
     * Profile for Callable type.
     */
    public static Callable<?> wrap(Callable<?> callable, Object object) {
        if (StrictAssociateBaseConfigValue.enable()) {
            return profile.wrap(callable, object);
        }
        return callable;
    }

    /**
     * Profile for Runnable type.
     */
    public static Runnable wrap(Runnable runnable, Object object) {
        if (StrictAssociateBaseConfigValue.enable()) {
            return profile.wrap(runnable, object);
        }
        return runnable;
    }

    /**
     * Profile for Publisher type
     */
    public static Object wrap(Object publisher, Object object) {
        // Overload resolution sends arguments typed Callable or Runnable to the overloads above;
        // other static types land here.
        if (StrictAssociateBaseConfigValue.enable()) {
            return profile.wrap(publisher, object);
        }
        return publisher;
    }

}
