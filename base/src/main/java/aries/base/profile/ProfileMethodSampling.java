/*
 * Static facade with the same start and end shape as ProfileMethod but backed by its own
 * IProfileMethod field, so setting one hook does not change the other. Only start and the two end
 * overloads are forwarded; there is no capture or stack trace here.
 */
package aries.base.profile;

public class ProfileMethodSampling {
    public final static String START_METHOD = "start";
    public final static String END_METHOD = "end";
    public final static String START_SIGNATURE_NOARG_METHOD = "(ILjava/lang/String;)Ljava/lang/Object;";
    public final static String END_SIGNATURE_NORETURN = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";
    public final static String END_SIGNATURE_NORETURN_NOTHROW = "(Ljava/lang/Object;)V";


    private ProfileMethodSampling() {

    }

    private static IProfileMethod profile = new IProfileMethod() {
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
}
