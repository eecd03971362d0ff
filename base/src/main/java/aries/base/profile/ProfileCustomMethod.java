/*
 * Static facade forwarding custom-method start and end to a replaceable IAdapterCustomMethod;
 * neither call is gated by the config switch.
 */
package aries.base.profile;

import aries.base.Parameter;
import aries.base.ParameterWrapper;

public class ProfileCustomMethod {

    public static final String METHOD_NAME_START = "start";

    public static final String METHOD_NAME_END = "end";

    /**
     * JVM descriptor of start: int, String, int, String, Parameter, returning Object, which
     * matches the static start below.
     */
    public static final String START_SIGNATURE_METHOD = "(ILjava/lang/String;ILjava/lang/String;Laries/base/Parameter;)Ljava/lang/Object;";

    /**
     * JVM descriptor of end: Object, Object, Throwable, returning void.
     */
    public static final String END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V";

    private static IAdapterCustomMethod profile = new IAdapterCustomMethod() {};

    private ProfileCustomMethod() {}

    public static void set(IAdapterCustomMethod customProfile) {
        // A null argument leaves the current implementation in place.
        if (customProfile != null) {
            profile = customProfile;
        }
    }

    public static Object start(int originHash, String originFullDescriptor, int hash, String fullDescriptor, Parameter parms) {
        // Each call wraps parms in a new ParameterWrapper before delegating, so the implementation
        // never sees the raw Parameter.
        return profile.start(originHash, originFullDescriptor, hash, fullDescriptor, new ParameterWrapper(parms));
    }

    public static void end(Object returnValue, Object stat, Throwable throwable) {
        profile.end(returnValue, stat, throwable);
    }
}
