/*
 * Static facade with the same start and end contract as ProfileMeasure and the same
 * IProfileMeasure hook type, but with its own field, so each class can hold a different hook.
 */
package aries.base.profile;

import aries.base.Parameter;
import aries.base.StrictAssociateBaseConfigValue;

public class ProfileOpenTelemetrySpan {

    public final static String START_METHOD = "start";
    public final static String START_SIGNATURE = "(ILjava/lang/String;Laries/base/Parameter;)Ljava/lang/Object;";
    public final static String END_METHOD = "end";
    public final static String END_METHOD_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";

    private static IProfileMeasure profile = new IProfileMeasure() {
    };

    private ProfileOpenTelemetrySpan() {

    }

    public static void set(IProfileMeasure impl) {
        // A null argument resets the field to a fresh empty anonymous hook instead of being
        // ignored.
        profile = impl == null ? (new IProfileMeasure() {
        }) : impl;
    }

    public static Object start(int hash, String fullDescriptor, Parameter parameter) {
        // When disabled, null is returned without calling the hook; end still forwards that null.
        if (StrictAssociateBaseConfigValue.enable()) {
            return profile.start(hash, fullDescriptor, parameter);
        }
        return null;
    }


    public static void end(Object stat, Throwable throwable) {
        profile.end(stat, throwable);
    }

}
