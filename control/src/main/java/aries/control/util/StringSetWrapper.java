/*
 * A StringSet keyed by class names that can be queried with a class wrapper, by either its own
 * name or its superclass name. Lookups with null return false, while put with null throws a
 * NullPointerException.
 */
package aries.control.util;

import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.util.StringSet;

public class StringSetWrapper extends StringSet {
	public synchronized boolean contains(ClassWrapper o) {
		if (o==null) return false;
		return super.contains(o.getClassName());
	}
	public synchronized boolean containsBySuperClassName(ClassWrapper o) {
		if (o==null) return false;
		return super.contains(o.getSuperClassName());
	}
	public synchronized String put(ClassWrapper o) {
		return super.put(o.getClassName());
	}
}
