/*
 * Static facade forwarding connection open and close to a replaceable IProfileDBConnection, with
 * name and descriptor constants for both; neither call is gated by the config switch.
 */
package aries.base.profile;

public class ProfileDBConnection {

    private static IProfileDBConnection profile = new IProfileDBConnection() {};

    private ProfileDBConnection() {}

    public final static String OPEN_METHOD = "open";

    /**
     * JVM descriptor int, String, Object returning Object, which matches open below.
     */
    public final static String OPEN_METHOD_SIGNATURE = "(ILjava/lang/String;Ljava/lang/Object;)Ljava/lang/Object;";

    public final static String CLOSE_METHOD = "close";

    /**
     * JVM descriptor Object, Throwable returning void, which matches close below.
     */
    public final static String CLOSE_METHOD_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";

    public static void set(IProfileDBConnection impl) {
        // Null leaves the current implementation in place.
        if (impl != null) {
            profile = impl;
        }
    }

    /**
     * @param hash           対象メソッドのハッシュ値
     * @param fullDescriptor 対象メソッドの記述子
     * @param pool           プール
     */
    public static Object open(int hash, String fullDescriptor, Object pool) {
        return profile.open(hash, fullDescriptor, pool);
    }

    /**
     * @param stat open時に返されたオブジェクト
     * @param thr  例外
     */
    public static void close(Object stat, Throwable thr) {
        profile.close(stat, thr);
    }
}
