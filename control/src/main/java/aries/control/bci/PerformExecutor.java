/*
 * Applies one pointcut's patch to a class in three steps. The class must pass the pointcut's
 * filter, the class selector then supplies its method selector, and the patch executor runs with
 * the stored callback. A class with no method selector is left unpatched and yields false.
 */
package aries.control.bci;

import aries.control.IPointCut;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class PerformExecutor
{
	private final IPointCut pointCut;
	private final PatchExecutor executor;
	private final PatchCallback callback;

	public PerformExecutor(IPointCut pointCut, PatchExecutor executor, PatchCallback callback)
	{
		this.pointCut = pointCut;
		this.executor = executor;
		this.callback = callback;
	}

	public boolean perform(ClassWrapper cw, ClassSelector cs)
	{
		if (pointCut.filter().allow(cw) == false) {
			return false;
		}
		MethodSelector ms = cs.byClass(cw.getClassName());
		return ms != null ? patch(cw, ms) : false;
	}

	private boolean patch(ClassWrapper cw, MethodSelector ms)
	{
		return executor.patch(cw, ms, callback);
	}

}
