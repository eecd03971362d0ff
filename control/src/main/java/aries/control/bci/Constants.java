/*
 * Holds string constants shared by the bytecode patches: field names, a connection key, the JVM's
 * special name for constructors and a monitor name.
 */
package aries.control.bci;

public interface Constants
{
	/** 接続の種類を示すフィールド名 */
	public static final String FIELD_ID_JE0 = "_j5_je0_";
	/** jfパラメータを格納するフィールド名 */
	public static final String FIELD_ID_JF_PARAM = "_j5_jf_param_";
	/** jf leak状態(jf:leakのときだけ) */
	public static final String FIELD_ID_JF_LEAK = "_j5_jf_leak_";
	/** 実行結果(失敗判定で使用) */
	public static final String FIELD_ID_JF_RS = "_j5_jf_rs_";
	/** SQL接続識別キー */
	public static final String ARIES_CONNECTION_KEY = "_ARIES_CONNECTION_KEY_";
	public static final String SPECIAL_CONSTRUCTOR = "<init>";
	public static final String MONITOR = "monitor";
}
