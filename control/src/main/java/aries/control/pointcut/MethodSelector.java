/*
 * Holds the methods chosen for one class and answers whether a given name and signature are
 * selected; an empty set counts as all methods unless the check is strict.
 */
package aries.control.pointcut;

import aries.control.util.IncludeSet;

/**
 * 要求手段 : メソッド単位の一致
 */
public class MethodSelector {
	private final IncludeSet set = new IncludeSet();
	/**
	 * The flag is only reported through isPattern(); ClassPatternSelector creates its selectors
	 * with true.
	 */
	private boolean isPattern = false;

	public MethodSelector() {
		// 何もしないコンストラクタ
	}

	public MethodSelector(boolean isPattern) {
		this.isPattern = isPattern;
	}

	public boolean isPattern() {
		return isPattern;
	}

	public int size() {
		return set.size();
	}

	public boolean isEmpty() {
		return set.isEmpty();
	}

	public void add(String method) {
		// The string is split at the first '(': "execute(I)V" becomes name "execute" and signature
		// "(I)V". A string without '(' keeps a null signature, which MethodItem.include matches
		// against any signature.
		int x = method.indexOf("(");
		if (x < 0)
			set.put(new MethodItem(method, null));
		else
			set.put(new MethodItem(method.substring(0, x), method.substring(x)));
	}

	/**
	 * 要求手段 : メソッド選択
	 * 要求手段 : メソッドが一つも指定されていない場合は全メソッドが選択されていると判断する
	 * 実現手段 : 指定シグネチャなしの場合は、メソッド名のみの一致をチェックする
	 */
	public boolean isSelected(String name, String signature) {
		return isSelected(name, signature, false);
	}

	/**
	 * 要求手段 : 厳密判定の選択
	 * 実現手段 : 厳密フラグを拡張
	 * 概念説明 : isStrictの場合、メソッドが一つも指定されていなければfalse
	 */
	public boolean isSelected(String name, String signature, boolean isStrict) {
		if (isStrict) {
			// In strict mode an empty set selects nothing.
			return !isEmpty() && set.include(new MethodItem(name, signature));
		} else {
			// In non-strict mode an empty set selects every method.
			return isEmpty() || set.include(new MethodItem(name, signature));
		}
	}
}
