/*
 * Static facade that passes exceptions, optionally with an associated object, to a replaceable
 * IProfileException; the constants name the one-argument profile and its descriptor.
 */
package aries.base.profile;

public class ProfileException {

    public static final String METHOD_NAME_PROFILE = "profile";

    /**
     * Throwable returning void, which describes only the one-argument overload.
     */
    public static final String METHOD_NAME_PROFILE_SIGNATURE = "(Ljava/lang/Throwable;)V";

    private static IProfileException profile = new IProfileException() {};

    private ProfileException() {}

    public static void set(IProfileException impl) {
        // Null keeps the current implementation.
        if (impl != null) {
            profile = impl;
        }
    }

    /**
     * @param thr 例外
     */
    public static void profile(Throwable thr) {
        profile.profile(thr);
    }

    /**
     * @param obj 対象オブジェクト
     * @param thr 例外
     */
    public static void profile(Object obj, Throwable thr) {
        profile.profile(obj, thr);
    }
}
