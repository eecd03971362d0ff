/*
 * Static facade that forwards file open and close events to a replaceable IProfileFile hook; until
 * set installs another, calls reach an anonymous implementation that overrides nothing and so runs
 * the interface's default methods.
 */
package aries.base.profile;

public class ProfileFile {
    public final static String METHOD_NAME_OPEN_FILE = "openFile";
    public final static String METHOD_NAME_CLOSE_FILE = "closeFile";

    private static IProfileFile profile = new IProfileFile() {
    };

    private ProfileFile() {
    }

    /**
     * A null argument is ignored, so the previous hook stays in place.
     */
    public static void set(IProfileFile impl) {
        if (impl != null)
            profile = impl;
    }

    public static void openFile(Object target, Object file) {
        if (profile != null) {
            profile.openFile(target, file);
        }
    }

    public static void closeFile(Object file) {
        if (profile != null) {
            profile.closeFile(file);
        }
    }
}
