/*
 * Holds one replaceable IProfileSap and forwards start(name), end() and programName() to it; the
 * initial delegate is an anonymous class with no overrides, and set ignores null, so an installed
 * delegate is never cleared.
 */
package aries.base.profile;

public class ProfileSap {
    public static final String START_METHOD = "start";
    public static final String START_METHOD_SIGNATURE = "(Ljava/lang/String;)V";
    public static final String END_METHOD = "end";
    public static final String END_METHOD_SIGNATURE = "()V";
    public static final String PROGRAM_NAME_METHOD = "programName";
    public static final String PROGRAM_NAME_METHOD_SIGNATURE = "()Ljava/lang/String;";

    private static IProfileSap profile = new IProfileSap() {};

    private ProfileSap() {
    }

    public static void set(IProfileSap impl) {
        if (impl != null) {
            profile = impl;
        }
    }

    public static void start(String name) {
        profile.start(name);
    }

    public static void end() {
        profile.end();
    }

    public static String programName() {
        return profile.programName();
    }
}
