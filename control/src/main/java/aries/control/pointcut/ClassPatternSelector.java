/*
 * Treats registered class names as patterns. Each new name gets both a MethodSelector and a
 * StringCompare, stored at the same position in two vectors. Lookups scan the comparers in
 * registration order: byPattern returns the first matching selector, while byPatternOrNull
 * collects every match.
 */
package aries.control.pointcut;

import aries.base.log.Logger;
import aries.util.HashedVector;
import aries.util.StringCompare;
import aries.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * CLASS: パターン対応クラス・メソッドセレクター<br>
 * クラス名をPATTERNとして解釈する。<br>
 */
public class ClassPatternSelector extends ClassSelector {
	/**
	 * クラス名パターンごとの比較器(selectorsと同じ順序で保持)
	 */
	private final HashedVector patterns = new HashedVector();

	@Override
	public synchronized void add(final String clazz, final String fullDescriptor) {
		try {
			MethodSelector exist = (MethodSelector) selectors.get(clazz);
			if (exist == null) {
				exist = new MethodSelector(true);
				selectors.put(clazz, exist);
				// The comparer is put only when the selector is new, which keeps the two vectors
				// aligned by position; the lookups below depend on this alignment.
				patterns.put(clazz, new StringCompare(clazz));
			}
			if (StringUtils.isNotNone(fullDescriptor)) {
				exist.add(fullDescriptor);
			}
		} catch (Exception e) {
			Logger.info("I001", e);
		}
	}

	@Override
	public MethodSelector byPattern(String className) {
		// Index i in patterns pairs with index i in selectors, so the earliest-registered matching
		// pattern wins.
		for (int i = 0; i < patterns.size(); i++) {
			StringCompare compre = (StringCompare) patterns.get(i);
			if (compre.include(className)) {
				return (MethodSelector) selectors.get(i);
			}
		}
		return null;
	}

	/**
	 * クラス名に一致する全パターンのセレクタを返す
	 * @param className 対象クラス名
	 * @return 一致したセレクタの配列(一致なしの場合は空配列)
	 */
	public MethodSelector[] byPatternOrNull(String className) {
		final List<MethodSelector> mList = new ArrayList<MethodSelector>();

		for (int i = 0; i < patterns.size(); i++) {
			final StringCompare compre = (StringCompare) patterns.get(i);
			if (compre.include(className)) {
				mList.add((MethodSelector) selectors.get(i));
			}
		}
		
		// No match yields an empty array, and matches keep their registration order.
		return mList.toArray(new MethodSelector[0]);
	}

	public static ClassPatternSelector create() {
		return new ClassPatternSelector();
	}

	public static ClassPatternSelector create(final String[] list) {
		final ClassPatternSelector selector = new ClassPatternSelector();
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				// The inherited add(String) splits each entry and then calls this class's
				// add(clazz, fullDescriptor), so patterns is filled as well; a null list gives an
				// empty selector.
				selector.add(list[i]);
			}
		}
		return selector;
	}

}
