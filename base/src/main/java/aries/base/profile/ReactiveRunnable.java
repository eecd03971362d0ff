/*
 * Gated facade over a replaceable IReactiveRunnable. The constructor method and both start
 * overloads reach the delegate only while StrictAssociateBaseConfigValue.enable() is true, and
 * start returns null when it is false. The three end overloads always forward, so the delegate
 * still sees end calls after a disabled start. The extra start overload also passes an
 * InternalContext.
 */
package aries.base.profile;

import aries.base.StrictAssociateBaseConfigValue;
import aries.base.context.InternalContext;

public class ReactiveRunnable {

    private ReactiveRunnable() {

    }

    public static final String CONSTRUCTOR_METHOD = "constructor";
    public static final String CONSTRUCTOR_METHOD_SIGNATURE = "(ILjava/lang/String;Ljava/lang/Object;)V";

    public static final String START_METHOD = "start";
    /**
     * Descriptor of the three-argument start; the InternalContext overload has no constant here.
     */
    public static final String START_SIGNATURE = "(ILjava/lang/String;Ljava/lang/Object;)Ljava/lang/Object;";

    public static final String END_METHOD = "end";
    public static final String END_METHOD_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";

    private static IReactiveRunnable profile = new IReactiveRunnable() {

    };

    /**
     * Unlike ProfileStart.set, a null impl resets the field to a fresh default delegate instead of
     * being ignored.
     */
    public static void set(IReactiveRunnable impl) {
        profile = (impl == null) ? new IReactiveRunnable() {

        } : impl;
    }

    public static void constructor(int hash, String fullDescriptor, Object object) {
        if (StrictAssociateBaseConfigValue.enable()) {
            profile.constructor(hash, fullDescriptor, object);
        }
    }

    public static Object start(int hash, String fullDescriptor, Object object) {
        if (StrictAssociateBaseConfigValue.enable()) {
            return profile.start(hash, fullDescriptor, object);
        }
        return null;
    }
    
    public static Object start(int hash, String fullDescriptor, Object object, InternalContext internalContext) {
        if (StrictAssociateBaseConfigValue.enable()) {
            return profile.start(hash, fullDescriptor, object, internalContext);
        }
        return null;
    }

    /**
     * The no-argument and one-argument ends call the delegate's matching overloads; they do not
     * route through end(stat, throwable) with nulls filled in.
     */
    public static void end() {
        profile.end();
    }

    public static void end(Throwable throwable) {
        profile.end(throwable);
    }

    public static void end(Object stat, Throwable throwable) {
        profile.end(stat, throwable);
    }

}
