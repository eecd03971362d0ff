/*
 * Accepts a method only when the filter-based pointcut validation passes for its class and the
 * method selector selects it. The patch is then applied through the default per-method call.
 */
package aries.control.bci;

import aries.control.IFilter;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;

public class PatchCallbackBasic implements PatchCallback
{
	private final IFilter filter;

	public PatchCallbackBasic(IFilter filter)
	{
		this.filter = filter;
	}

	@Override
	public boolean condition(MethodWrapper mw, ClassWrapper cw, MethodSelector ms)
	{
		return PointCutValidator.validation(filter, cw.getClassName(), mw) && AsmPointCutUtility.isMethodOk(mw, ms);
	}
}
