/*
 * Static facade that forwards start, end and capture to a shared IProfileLettuceElder hook. start
 * returns the hook's result as an opaque stat object, which the caller passes back to end along
 * with any throwable.
 */
package aries.base.profile;

import aries.base.Parameter;
import aries.base.StrictAssociateBaseConfigValue;

public class ProfileLettuceElder {

    public final static String START_METHOD = "start";
    public final static String START_SIGNATURE = "(ILjava/lang/String;Laries/base/Parameter;)Ljava/lang/Object;";
    public final static String END_METHOD = "end";
    public final static String END_METHOD_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";
    public final static String CAPTURE_METHOD = "capture";
    public final static String CAPTURE_SIGNATURE = "(ILjava/lang/String;Laries/base/Parameter;)V";

    private static IProfileLettuceElder profile = new IProfileLettuceElder() {
    };

    private ProfileLettuceElder() {

    }

    public static void set(IProfileLettuceElder impl) {
        if (impl != null) {
            profile = impl;
        }
    }

    public static Object start(int hash, String fullDescriptor, Parameter parameter) {
        // When StrictAssociateBaseConfigValue.enable() is false the hook is skipped and null is
        // returned; end still forwards, so the hook then receives a null stat.
        if (StrictAssociateBaseConfigValue.enable()) {
            return profile.start(hash, fullDescriptor, parameter);
        }
        return null;
    }


    public static void end(Object stat, Throwable throwable) {
        profile.end(stat, throwable);
    }

    public static void capture(int hash, String fullDescriptor, Parameter parameter) {
        profile.capture(hash, fullDescriptor, parameter);
    }
}
