/*
 * Static facade that forwards method start, end, capture and stack-trace events to one shared
 * IProfileMethod hook, which set can replace. Each public method has a matching name and JVM
 * descriptor constant; the start result is an opaque stat that the caller hands back to one of the
 * end overloads.
 */
package aries.base.profile;

import aries.base.Parameter;

public class ProfileMethod {
    public final static String START_METHOD = "start";
    public final static String END_METHOD = "end";
    public final static String START_SIGNATURE_NOARG_METHOD = "(ILjava/lang/String;)Ljava/lang/Object;";
    public final static String END_SIGNATURE_NORETURN = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";
    /**
     * Descriptor for the one-argument end overload, used when no throwable is passed.
     */
    public final static String END_SIGNATURE_NORETURN_NOTHROW = "(Ljava/lang/Object;)V";

    public final static String CAPTURE_BY_PARAMETER = "capture";
    public final static String CAPTURE_BY_PARAMETER_SIGNATURE = "(ILjava/lang/String;Laries/base/Parameter;)V";
    /**
     * Both capture overloads share the name "capture" and are told apart only by their
     * descriptors.
     */
    public final static String CAPTURE_BY_RETURN = "capture";
    public final static String CAPTURE_BY_RETURN_SIGNATURE = "(Ljava/lang/String;Ljava/lang/Object;I)V";
    public final static String STACK_TRACE = "stackTrace";
    public final static String STACK_TRACE_SIGNATURE = "(Ljava/lang/String;)V";

    private ProfileMethod() {

    }

    protected static IProfileMethod profile = new IProfileMethod() {
    };

    public static void set(IProfileMethod impl) {
        if (impl != null)
            profile = impl;
    }

    public static Object start(int hash, String fullDescriptor) {
        return profile.start(hash, fullDescriptor);
    }

    public static void end(Object stat, Throwable throwable) {
        profile.end(stat, throwable);
    }

    public static void end(Object stat) {
        profile.end(stat);
    }

    public static void capture(int hash, String fullDescriptor, Parameter parameter) {
        profile.capture(hash, fullDescriptor, parameter);
    }

    /**
     * Argument order differs from the hook: the hash moves from last to first and the return value
     * goes last, so the hook's capture receives (hash, fullDescriptor, returnValue).
     */
    public static void capture(String fullDescriptor, Object returnValue, int hash) {
        profile.capture(hash, fullDescriptor, returnValue);
    }

    public static void stackTrace(String targetKey) {
        profile.stackTrace(targetKey);
    }


}
