/*
 * Static facade whose start forwards the receiver, method name, name hash, full name and parameter
 * to a shared IProfileMongoDB hook and returns its stat, which end takes back. The cursor methods
 * report open, next and close on a cursor and its result object, and cursorHasNext lets the hook
 * supply the boolean the caller gets back.
 */
package aries.base.profile;

public class ProfileMongoDB {
    public final static String START_METHOD = "start";
    public final static String START_METHOD_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/String;ILjava/lang/String;Ljava/lang/Object;)Ljava/lang/Object;";
    public final static String END_METHOD = "end";
    public final static String END_METHOD_SIGNATURE = "(Ljava/lang/Object;)V";
    public final static String CURSOR_OPEN_METHOD = "cursorOpen";
    public final static String CURSOR_CLOSE_METHOD = "cursorClose";
    public final static String CURSOR_NEXT_METHOD = "cursorNext";
    public final static String CURSOR_HAS_NEXT_METHOD = "cursorHasNext";
    public final static String CURSOR_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;)V";
    /**
     * The hasNext variant prepends a boolean and returns one, (Z...)Z, unlike the void descriptor
     * shared by the other three cursor methods.
     */
    public final static String CURSOR_SIGNATURE_FOR_HAS_NEXT = "(ZLjava/lang/Object;Ljava/lang/Object;)Z";

    private static IProfileMongoDB profile = new IProfileMongoDB() {
    };

    private ProfileMongoDB() {
    }

    public static void set(IProfileMongoDB impl) {
        if (impl != null) {
            profile = impl;
        }
    }

    public static Object start(Object self, String methodName, int methodFullNameHash, String methodFullName, Object parameter) {
        return profile.start(self, methodName, methodFullNameHash, methodFullName, parameter);
    }

    public static void end(Object stat) {
        // Routes to the two-argument overload with a null throwable, so the hook needs only one
        // end method.
        end(stat, null);
    }

    public static void end(Object stat, Throwable thr) {
        profile.end(stat, thr);
    }

    public static void cursorOpen(Object cursor, Object rs) {
        profile.cursorOpen(cursor, rs);
    }

    public static void cursorClose(Object cursor, Object rs) {
        profile.cursorClose(cursor, rs);
    }

    public static void cursorNext(Object cursor, Object rs) {
        profile.cursorNext(cursor, rs);
    }

    public static boolean cursorHasNext(boolean hasNext, Object cursor, Object rs) {
        return profile.cursorHasNext(hasNext, cursor, rs);
    }
}
