/*
 * Maps class names to MethodSelector objects. A lookup goes by exact class name, or returns the
 * first registered name found in a list of super classes or interfaces. Entries come from
 * "class.method" strings split by PointCutUtil or from class and descriptor pairs. Registration
 * errors are logged and dropped rather than thrown.
 */
package aries.control.pointcut;

import aries.base.log.Logger;
import aries.util.HashedVector;
import aries.util.StringKeyHashtable;
import aries.util.StringUtils;

import java.util.Collections;

/**
 * Description: クラス、メソッドの判定用クラス <BR>
 */
public class ClassSelector {
	/**
	 * クラス名をキーとするメソッドセレクタの保持
	 */
	HashedVector selectors = new HashedVector();

	/**
	 * 
	 * 要求手段 : "クラス名.メソッド"形式の指定を登録する
	 * 特記事項 : java.lang.Objectは対象外
	 * 
	 * @param value
	 */
	public void add(String value) {
		try {
			if (value == null || value.isEmpty()) {
				return;
			}
			// divideClassMethod puts the class name at index 0 and the method part at index 1,
			// which may be blank.
			final String[] className = PointCutUtil.divideClassMethod(value
					.trim());

			if (!"java.lang.Object".equals(className[0])) {
				if (StringUtils.isNotNone(className[0])) {
					// This delegates to the synchronized overload, which a subclass may replace.
					add(className[0], className[1]);
				}
			}
		} catch (Exception e) {
			Logger.info("I001", e);

		}
	}

	/**
	 * 
	 * 要求手段 : メソッド記述子に基づくメソッド判定 実現手段 : クラスごとのメソッドセレクタの保持
	 * 
	 * @param clazz
	 * @param fullDescriptor
	 */
	synchronized public void add(String clazz, String fullDescriptor) {

		try {
			MethodSelector exist = (MethodSelector) selectors.get(clazz);
			// Each class has one selector, and later calls for the same class add their
			// descriptors to it.
			if (exist == null) {
				exist = new MethodSelector(false);
				selectors.put(clazz, exist);
			}
			// A blank descriptor still registers the class; with no methods, its selector selects
			// every method when checked non-strictly.
			if (StringUtils.isNotNone(fullDescriptor)) {
				exist.add(fullDescriptor);
			}
		} catch (Exception e) {
			Logger.info("I001", e);
		}
	}

	private MethodSelector selectBySuperOrInterface(String[] memo) {
		if (memo == null) {
			return null;
		}
		// Array order decides: the first name with a registered selector is returned, and a null
		// array or no match gives null.
		for (int i = 0; i < memo.length; i++) {
			final Object result = selectors.get(memo[i]);
			if (result != null) {
				return (MethodSelector) result;
			}
		}
		return null;
	}

	/**
	 * 要求手段 : クラス名によるセレクタの取得
	 * 
	 * @param name
	 * @return 該当なしの場合はnull
	 */
	public MethodSelector byClass(String name) {
		return (MethodSelector) selectors.get(name);
	}

	public MethodSelector byInterface(String[] interfaces) {
		return selectBySuperOrInterface(interfaces);
	}

	public MethodSelector bySuper(String[] superClasses) {
		return selectBySuperOrInterface(superClasses);
	}

	/**
	 * This is an exact lookup here; ClassPatternSelector overrides it to match by pattern.
	 */
	public MethodSelector byPattern(String name) {
		return (MethodSelector) selectors.get(name);
	}

	public boolean isEmpty() {
		return selectors.isEmpty();
	}

	public boolean containsKey(Object key) {
		return selectors.containsKey(key);
	}

	public static ClassSelector create() {
		return new ClassSelector();
	}

	public static ClassSelector create(final String[] list) {
		// A null or empty list yields an empty selector.
		if (list == null || list.length == 0) {
			return new ClassSelector();
		}
		final ClassSelector selector = new ClassSelector();
		for (int i = 0; i < list.length; i++) {
			selector.add(list[i]);
		}
		return selector;
	}

	/**
	 * テーブルのキーを指定としてセレクタを生成する。
	 * @param table
	 * @return
	 */
	public static ClassSelector create(StringKeyHashtable table) {
		String[] guide = null;
		// A null or empty table leaves guide null, so create returns an empty selector; otherwise
		// each key becomes one entry.
		if (table != null && !table.isEmpty()) {
			guide = new String[table.size()];
			Collections.list(table.keys()).toArray(guide);
		}
		return create(guide);
	}
}
