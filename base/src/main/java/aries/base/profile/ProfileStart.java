/*
 * Routes start(hash, fullDescriptor, parameter) to a replaceable IProfileMeasure, but only while
 * StrictAssociateBaseConfigValue.enable() is true; otherwise it returns null without calling the
 * delegate.
 */
package aries.base.profile;

import aries.base.Parameter;
import aries.base.StrictAssociateBaseConfigValue;

public class ProfileStart {

    public static final String START_METHOD = "start";
    /**
     * JVM descriptor of start below: int, String and Parameter in, Object out.
     */
    public static final String START_METHOD_SIGNATURE = "(ILjava/lang/String;Laries/base/Parameter;)Ljava/lang/Object;";

    private static IProfileMeasure profile = new IProfileMeasure() {

    };

    private ProfileStart() {

    }

    /**
     * A null impl is ignored, so the current delegate stays in place.
     */
    public static void set(IProfileMeasure impl) {
        if (impl != null) {
            profile = impl;
        }
    }

    public static Object start(int hash, String fullDescriptor, Parameter parameter) {
        if (StrictAssociateBaseConfigValue.enable()) {
            return profile.start(hash, fullDescriptor, parameter);
        }
        return null;
    }

}
