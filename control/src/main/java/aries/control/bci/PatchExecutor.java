/*
 * Wraps one Patch under a name and applies it to a parsed class, either method by method through a
 * PatchCallback or to the class as a whole. Each success is logged under that name. The callback
 * decides which methods qualify and how the patch is called. Anything thrown in the per-method or
 * constructor passes is logged, and the result still counts patches made before the throw.
 */
package aries.control.bci;

import aries.base.log.Logger;
import aries.control.IFilter;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;

public class PatchExecutor
{
	private final String name;
	private final Patch patch;

	public PatchExecutor(Class<?> clazz, Patch patch)
	{
		this(clazz.getSimpleName(), patch);
	}

	public PatchExecutor(String name, Patch patch)
	{
		this.name = name;
		this.patch = patch;
	}

	public PatchExecutor(Class<?> clazz, IType type)
	{
		this(clazz.getSimpleName(), type);
	}

	public PatchExecutor(String name, IType type)
	{
		this.name = name;
		// The patch is created once here and reused for every class this executor handles.
		this.patch = type.create();
	}

	public String getName()
	{
		return name;
	}

	public boolean patch(ClassWrapper cw, MethodSelector ms, PatchCallback callback)
	{
		boolean isPatched = false;
		try {
			for (MethodWrapper mw : cw.methodWrappers) {
				if (callback.condition(mw, cw, ms) == false) {
					continue;
				}
				// isPatched is never reset, so it records whether any method so far was patched,
				// and the per-method log uses that running value.
				if (callback.patch(mw, patch, cw)) {
					isPatched = true;
				}
				// A specific selector logs each method. A null or pattern selector logs once for
				// the class after the loop.
				if (ms != null && ms.isPattern() == false) {
					log(isPatched, name, cw.getClassName(), mw.getFullDescriptor());
				}
			}
			if (ms == null || ms.isPattern()) {
				log(isPatched, name, cw.getClassName());
			}
		} catch (Throwable throwable) {
			Logger.info("I001", throwable);
		}
		return isPatched;
	}

	public boolean patch(ClassWrapper cw, PatchCallback callback)
	{
		boolean isPatched = false;
		if (callback.condition(null, cw, null)) {
			isPatched = callback.patch(null, patch, cw);
			log(isPatched, name, cw.getClassName());
		}
		return isPatched;
	}

	public boolean patchConstructor(ClassWrapper cw, PatchCallback callback)
	{
		boolean isPatched = false;
		try {
			// The class-level patch runs only when no method satisfies the callback's condition;
			// any one matching method cancels it.
			boolean isExistDefaultConstructor = true;
			for (MethodWrapper mw : cw.methodWrappers) {
				if (callback.condition(mw, cw, null)) {
					isExistDefaultConstructor = false;
				}
			}
			if (isExistDefaultConstructor) {
				isPatched = callback.patch(null, patch, cw);
				log(isPatched, name, cw.getClassName());
			}
		} catch (Throwable throwable) {
			Logger.info("I001", throwable);
		}
		return isPatched;
	}

	public boolean patch(ClassWrapper cw, MethodSelector ms)
	{
		return patch(cw, ms, (IFilter) null, false);
	}

	public boolean patch(ClassWrapper cw, MethodSelector ms, IFilter filter)
	{
		return patch(cw, ms, filter, false);
	}

	public boolean patch(ClassWrapper cw, MethodSelector ms, IFilter filter, boolean constructorIsOk)
	{
		// The lambda becomes the callback's condition. Patching uses the default per-method call.
		return patch(cw, ms, (mw, c, s) -> PointCutValidator.validation(filter, c.getClassName(), mw, constructorIsOk) && AsmPointCutUtility.isMethodOk(mw, s));
	}

	public byte[] patch(byte[] classfileBuffer)
	{
		return patch.patch(classfileBuffer);
	}
	
	private static void log(boolean patched, String name, String className)
	{
		log(patched, name, className, null);
	}

	private static void log(boolean patched, String name, String className, String methodName)
	{
		if (patched) {
			// Only successes are logged. For example, name P and class C give "[BCI P] C", with
			// "." and the method descriptor appended when one is given.
			Logger.info("I001", String.format("[BCI %s] %s%s", name, className, methodName != null ? "." + methodName : ""), (byte)1);
		}
	}
}
