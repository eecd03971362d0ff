/*
 * Static facade over a replaceable IProfileExternalCall that exposes start and end names and
 * descriptors. start runs only when StrictAssociateBaseConfigValue.enable() is true, while end
 * always forwards whatever stat it is given, including null.
 */
package aries.base.profile;

import aries.base.Parameter;
import aries.base.StrictAssociateBaseConfigValue;

public class ProfileExternalCall {

    public final static String START_METHOD = "start";

    /**
     * JVM descriptor of start: byte, int, String, int, String, Parameter, returning Object.
     */
    public final static String START_METHOD_SIGNATURE = "(BILjava/lang/String;ILjava/lang/String;Laries/base/Parameter;)Ljava/lang/Object;";

    public final static String END_METHOD = "end";

    /**
     * JVM descriptor Object, Object, Throwable returning void, which matches end.
     */
    public final static String END_METHOD_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V";

    private static IProfileExternalCall profile = new IProfileExternalCall() {};

    private ProfileExternalCall() {}

    public static void set(IProfileExternalCall impl) {
        // Null keeps the current implementation.
        if (impl != null) {
            profile = impl;
        }
    }

    /**
     * プロファイルを開始する。無効時はnullを返す。
     *
     * @param type   外部接続の種類
     * @param hash   対象メソッドのハッシュ値
     * @param name   対象の名前
     * @param parm   引数
     */
    public static Object start(byte type, int originHash, String originFullDescriptor, int hash, String name, Parameter parm) {
        if (StrictAssociateBaseConfigValue.enable()) {
            return profile.start(type, originHash, originFullDescriptor, hash, name, parm);
        } else {
            return null;
        }
    }

    /**
     * 終了時プロファイル情報を生成する。
     *
     * @param returnValue 戻り値
     * @param stat        start時に返されたオブジェクト
     * @param thr         例外
     */
    public static void end(Object returnValue, Object stat, Throwable thr) {
        // Not gated, so this runs even when start returned null because the switch was off.
        profile.end(returnValue, stat, thr);
    }
}
