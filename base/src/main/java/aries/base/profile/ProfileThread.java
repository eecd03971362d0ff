/*
 * Static entry points for thread events (thread start with a name or a parent thread, thread end,
 * object construction, and invoke start and end), each forwarded unchanged to one replaceable
 * IProfileThread delegate. The name and descriptor constants mirror these methods' signatures. No
 * method here checks StrictAssociateBaseConfigValue, so the delegate sees every call.
 */
package aries.base.profile;

public class ProfileThread {

    public static final String PROFILE_METHOD = "profile";
    public static final String PROFILE_METHOD_SIGNATURE = "(Ljava/lang/Thread;Ljava/lang/String;)V";

    /**
     * Same name as PROFILE_METHOD; only the descriptor differs, selecting the overload whose
     * second argument is a Thread rather than a String.
     */
    public static final String PROFILE_METHOD_FOR_IBM = "profile";
    public static final String PROFILE_METHOD_SIGNATURE_FOR_IBM = "(Ljava/lang/Thread;Ljava/lang/Thread;)V";

    public static final String END_METHOD = "end";
    public static final String END_METHOD_SIGNATURE = "(Ljava/lang/Thread;Ljava/lang/Throwable;)V";

    public static final String CONSTRUCTOR_METHOD = "constructor";
    public static final String CONSTRUCTOR_METHOD_SIGNATURE = "(Ljava/lang/Object;)V";

    public static final String INVOKE_START_METHOD = "invokeStart";
    public static final String INVOKE_START_METHOD_SIGNATURE = "(Ljava/lang/Object;)Ljava/lang/Object;";

    public static final String INVOKE_END_METHOD = "invokeEnd";
    /**
     * Descriptor of the two-argument invokeEnd; the one-argument overload has no constant here.
     */
    public static final String INVOKE_END_METHOD_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";

    /**
     * Anonymous instance with an empty body, so it runs the interface's default methods until set
     * replaces it.
     */
    private static IProfileThread profile = new IProfileThread() {

    };

    private ProfileThread() {

    }

    public static void set(IProfileThread impl) {
        if (impl != null) {
            profile = impl;
        }
    }

    public static void profile(Thread master, String threadName) {
        profile.profile(master, threadName);
    }

    public static void profile(Thread master, Thread parentThread) {
        profile.profile(master, parentThread);
    }

    public static void end(Thread thread, Throwable throwable) {
        profile.end(thread, throwable);
    }

    public static void constructor(Object object) {
        profile.constructor(object);
    }

    public static Object invokeStart(Object object) {
        return profile.invokeStart(object);
    }

    /**
     * Reports a normal finish by passing a null throwable to the delegate.
     */
    public static void invokeEnd(Object object) {
        profile.invokeEnd(object, null);
    }

    public static void invokeEnd(Object object, Throwable throwable) {
        profile.invokeEnd(object, throwable);
    }

}
