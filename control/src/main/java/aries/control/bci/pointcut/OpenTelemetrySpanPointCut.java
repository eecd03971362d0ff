/*
 * Selects the end method of OpenTelemetry Span implementations for patching. refresh rebuilds the
 * interface selector. It adds the two Span "end" entries, plain and agent-shaded, only when
 * enable_opentelemetry is false. perform looks up an inherited selector for the class and patches
 * through a callback that needs both filter-aware validation and a method match.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.PatchExecutor;
import aries.control.bci.type.OpenTelemetrySpanType;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class OpenTelemetrySpanPointCut extends AbstractMethodPointCut {
	public OpenTelemetrySpanPointCut() {
		patchExecutor = new PatchExecutor(getClass(), OpenTelemetrySpanType.TYPE);
		name = patchExecutor.getName();
		refresh();
	}

	@Override
	public void refresh() {
		// A fresh, empty selector on each refresh, so entries from an earlier refresh are dropped.
		// Each entry pairs an interface name with a method name, separated by a space.
		interfaceSelector = ClassSelector.create(new String[0]);
		// When the flag is true, the selector stays empty.
		if (!ConfigCache.getBoolean("enable_opentelemetry")) {
			reserve();
		}
		filter().refresh();
	}

	private void reserve() {
		interfaceSelector.add("io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Span end");
		interfaceSelector.add("io.opentelemetry.api.trace.Span end");
	}

	@Override
	public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper clazz) {
		if (!filter().allow(clazz)) {
			return false;
		}
		MethodSelector selector = getSelectorOrNull(classBeingRedefined, clazz);
		// A null selector means the class is not a target, and patch is skipped.
		return selector != null && patch(patchExecutor, clazz, selector);
	}

	@Override
	protected boolean patch(PatchExecutor patchExecutor, ClassWrapper cw, MethodSelector selector) {
		return patchExecutor.patch(cw, selector, (m, c, s) -> PointCutValidator.validation(filter(), c.getClassName(), m)
				&& AsmPointCutUtility.isMethodOk(m, s));
	}
}
