/*
 * Produces labels and size checks for method hooking: makeNTypeStr maps a naming-type letter to a
 * class, class-and-method, method or full-signature label, and isOverMethodBytes rejects methods
 * outside the configured size bounds.
 */
package aries.control.bci.asm.util;

import aries.base.config.Config;
import aries.base.log.Logger;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.MethodNode;
import aries.util.JavaClassUtils;

public class HookingUtils {
	private HookingUtils() {
	}

	public static String makeNTypeStr(String ntype, String c, MethodNode m) {
		return makeNTypeStr(ntype(ntype), c, m);
	}

	/**
	 * Example with c "a.b.Foo", name "run" and desc "()V": 'C' gives "Foo", 'S' gives "Foo.run",
	 * 'M' gives "run", and 'F' or any other char gives "a.b.Foo.run()V"; a class name without a
	 * dot is used whole.
	 */
	public static String makeNTypeStr(char ntype, String c, MethodNode m) {
		switch (ntype) {
		case 'C':
			if (c != null && c.indexOf('.') >= 0) {
				return substring(c);
			}
			return c;
		case 'S':
			if (c != null && c.indexOf('.') >= 0) {
				return substring(c) + '.' + m.name;
			}
			return c + '.' + m.name;
		case 'M':
			return m.name;
		case 'F':
		default:
			return c + '.' + m.name + m.desc;
		}
	}

	private static String substring(String source) {
		return source.substring(source.lastIndexOf('.') + 1);
	}

	/**
	 * Only the first letter counts, case-insensitively, so "class" and "C" both give 'C'; null,
	 * empty or other text falls back to 'F'.
	 */
	private static char ntype(String item) {
		if (item != null) {
			item = item.toUpperCase();
			if (item.startsWith("C")) {
				return 'C';
			}
			if (item.startsWith("M")) {
				return 'M';
			}
			if (item.startsWith("S")) {
				return 'S';
			}
		}
		return 'F';
	}

	public static String makeSimpleMethodInfo(MethodNode m) {
		return m.name + extractDescription(m);
	}

	private static String extractDescription(MethodNode m) {
		return extractDescription(m.name, m.desc);
	}

	private static String extractDescription(String name, String desc) {
		String mdfyDesc = JavaClassUtils.simpleDescription(desc);

		if (mdfyDesc != null) {
			return mdfyDesc;
		} else {
			return name + "(parse-err)";
		}
	}

	public static boolean isOverMethodBytes(String cn, MethodWrapper mw) {
		return isOverMethodBytes(cn, mw.mn.name, mw.getMaxSize());
	}

	/**
	 * Bounds are inclusive, so a size equal to either limit passes; a size outside them is logged
	 * and reported as true.
	 */
	private static boolean isOverMethodBytes(String cn, String mn, int size) {

		if (size > Config.bci_method_max_size) {

			Logger.debug("I001", String.format("%s.%s is too big %d bytes", cn, mn, Integer.valueOf(size)));

			return true;
		}
		if (size < Config.bci_method_min_size) {
			Logger.debug("I001", String.format("%s.%s is too small %d bytes", cn, mn, Integer.valueOf(size)));

			return true;
		}
		return false;
	}
}
