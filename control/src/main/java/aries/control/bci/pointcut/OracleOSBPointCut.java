/*
 * Patches a single method, execute on com.bea.wli.sb.pipeline.PipelineContextImpl. refresh
 * rebuilds the one-entry class selector and refreshes the filter. perform looks the class up by
 * its exact name, and a match goes to the executor with a callback that needs validation and a
 * selector match.
 */
package aries.control.bci.pointcut;

import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.PatchCallback;
import aries.control.bci.PatchExecutor;
import aries.control.bci.type.OracleEsbType;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class OracleOSBPointCut extends AbstractDefaultPointCut {
	private ClassSelector selectClass = null;
	private final PatchCallback patchCallback;

	public OracleOSBPointCut() {
		patchExecutor = new PatchExecutor(getClass(), OracleEsbType.TYPE);
		// Built once in the constructor and shared by every patch call.
		patchCallback = (m, c, s) -> PointCutValidator.validation(c.getClassName(), m)
				&& AsmPointCutUtility.isMethodOk(m, s);
		refresh();
	}

	@Override
	public void refresh() {
		// Replaced, not added to, so repeated refresh calls keep one entry.
		selectClass = new ClassSelector();
		selectClass.add("com.bea.wli.sb.pipeline.PipelineContextImpl", "execute");
		filter.refresh();
	}

	@Override
	public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper clazz) {
		if (!filter().allow(clazz)) {
			return false;
		}
		// Null for every class name except PipelineContextImpl.
		MethodSelector selector = selectClass.byClass(clazz.getClassName());
		return selector != null && patch(clazz, selector);
	}

	private boolean patch(ClassWrapper clazz, MethodSelector selector) {
		return patchExecutor.patch(clazz, selector, patchCallback);
	}
}
