/*
 * Lets a caller decide, for each method, whether a patch applies and how it is applied. The
 * default applies the patch to the given class and method.
 */
package aries.control.bci;

import aries.control.pointcut.MethodSelector;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;

public interface PatchCallback
{
	boolean condition(MethodWrapper mw, ClassWrapper cw, MethodSelector ms);
	default boolean patch(MethodWrapper mw, Patch patch, ClassWrapper cw)
	{
		return patch.patch(cw, mw);
	}
}
