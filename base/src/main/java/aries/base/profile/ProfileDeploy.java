/*
 * Static facade forwarding deployment events to a replaceable IProfileDeploy, exposing each target
 * method's name and JVM descriptor; no call is gated by the config switch.
 */
package aries.base.profile;

import aries.base.Parameter;

public class ProfileDeploy {

    public final static String DEPLOY_WAR_START = "deployWarStart";

    /**
     * Takes a Parameter and returns Object, which matches deployWarStart.
     */
    public final static String DEPLOY_WAR_START_SIGNATURE = "(Laries/base/Parameter;)Ljava/lang/Object;";

    public final static String DEPLOY_WAR_END = "deployWarEnd";

    /**
     * Object, Object, Throwable returning void, which matches deployWarEnd.
     */
    public final static String DEPLOY_WAR_END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V";

    /**
     * Pairs undeploy's name with its descriptor, a Parameter returning void, in one MethodInfo
     * instead of two string constants.
     */
    public final static MethodInfo UNDEPLOY = new MethodInfo("undeploy", "(Laries/base/Parameter;)V");

    public final static String DEPLOY_DIRECTORY = "deployDirectory";

    /**
     * Two Objects returning void, which matches deployDirectory.
     */
    public final static String DEPLOY_DIRECTORY_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;)V";

    private static IProfileDeploy profile = new IProfileDeploy() {};

    private ProfileDeploy() {}

    public static void set(IProfileDeploy impl) {
        // Null is ignored, so a missing implementation never replaces a working one.
        if (impl != null) {
            profile = impl;
        }
    }

    public static Object deployWarStart(Parameter parms) {
        return profile.deployWarStart(parms);
    }

    public static void deployWarEnd(Object returnValue, Object deployEventWithParameterAndReturn, Throwable thr) {
        profile.deployWarEnd(returnValue, deployEventWithParameterAndReturn, thr);
    }

    public static void undeploy(Parameter parms) {
        profile.undeploy(parms);
    }

    public static void deployDirectory(Object deployInfo, Object file) {
        profile.deployDirectory(deployInfo, file);
    }

}
