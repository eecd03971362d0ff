/*
 * A generic point cut built from a caller-supplied type and filter. It patches every class the
 * filter allows, using a default callback. The executor is keyed by the simple class name rather
 * than by the Class itself.
 */
package aries.control.bci.pointcut;

import aries.control.IFilter;
import aries.control.bci.IType;
import aries.control.bci.PatchCallback;
import aries.control.bci.PatchCallbackClass;
import aries.control.bci.PatchExecutor;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class PointCutFactory extends AbstractDefaultPointCut {
	private final PatchCallback patchCallback;

	public PointCutFactory(IType type, IFilter filter) {
		patchExecutor = new PatchExecutor(getClass().getSimpleName(), type.create());
		// perform uses the supplied filter as is, with no package check of its own.
		this.filter = filter;
		patchCallback = new PatchCallbackClass() {
		};
		refresh();
	}

	@Override
	public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper clazz) {
		if (filter().allow(clazz)) {
			return patch(clazz);
		}
		return false;
	}

	private boolean patch(ClassWrapper clazz) {
		return patchExecutor.patch(clazz, patchCallback);
	}
}
