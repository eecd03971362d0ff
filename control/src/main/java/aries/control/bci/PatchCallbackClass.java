/*
 * Accepts every method and applies the patch to the whole class through patch.patch(cw). The
 * method argument is ignored and may be null.
 */
package aries.control.bci;

import aries.control.pointcut.MethodSelector;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;

public interface PatchCallbackClass extends PatchCallback
{
	@Override
	default boolean condition(MethodWrapper mw, ClassWrapper cw, MethodSelector ms)
	{
		return true;
	}

	@Override
	default boolean patch(MethodWrapper mw, Patch patch, ClassWrapper cw)
	{
		return patch.patch(cw);
	}
}
