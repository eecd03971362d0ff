/*
 * Static facade that forwards int error and status codes from sendError and setStatus to one
 * shared IProfileHttpServletResponse hook, which set can replace.
 */
package aries.base.profile;

public class ProfileHttpServletResponse {

    public final static String SEND_ERROR = "sendError";
    /**
     * Both descriptors are (I)V in JVM form: one int argument and a void return, matching the
     * static methods below.
     */
    public final static String SEND_ERROR_SIGNATURE = "(I)V";
    public final static String SET_STATUS = "setStatus";
    public final static String SET_STATUS_SIGNATURE = "(I)V";

    private static IProfileHttpServletResponse profile = new IProfileHttpServletResponse() {
    };

    private ProfileHttpServletResponse() {
    }

    public static void set(IProfileHttpServletResponse impl) {
        if (impl != null)
            profile = impl;
    }

    public static void sendError(int errorCode) {
        profile.sendError(errorCode);
    }

    public static void setStatus(int statusCode) {
        profile.setStatus(statusCode);
    }
}
