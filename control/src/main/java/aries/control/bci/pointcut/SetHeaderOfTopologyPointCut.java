/*
 * Patches the build method of HTTP client request builders with the SetHeaderTopologyType patch
 * type. The class selector starts empty on every refresh() and gets builder entries only when
 * "trace_http_client" is on, so with that flag off nothing is selected. perform() applies the
 * filter, resolves a MethodSelector and patches each method that passes the validator and the
 * selector.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.PatchExecutor;
import aries.control.bci.type.SetHeaderTopologyType;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;

/**
 * HTTP 클라이언트 요청 빌더의 build 메쏘드에 헤더 설정 패치를 적용한다.
 */
public class SetHeaderOfTopologyPointCut extends AbstractPointCut {

	public SetHeaderOfTopologyPointCut() {
		patchExecutor = new PatchExecutor(getClass(), SetHeaderTopologyType.TYPE);
		refresh();
	}

	@Override
	public void refresh() {
		// Starts empty so that a refresh with the flag turned off drops any earlier builder
		// entries.
		classSelector = ClassSelector.create(new String[0]);
		reserve();
		filter().refresh();
	}

	private void reserve() {
		if (ConfigCache.getBoolean("trace_http_client")) {
			// Entries name only the method, "build", with no descriptor, unlike the servlet
			// signatures used elsewhere.
			classSelector.add("jdk.internal.net.http.HttpRequestBuilderImpl", "build");
			classSelector.add("okhttp3.Request$Builder", "build");
			classSelector.add("jdk.internal.net.http.HttpRequestBuilderImpl", "build");

			// for test
			classSelector.add(
							"aries.control.bci.pointcut.SetHeaderOfTopologyPointCutTest$TestDataClass", "build");
			// A side effect on shared configuration: each refresh with tracing on overwrites
			// "non_public_class" with these two JDK classes.
			ConfigCache.put("non_public_class",
							new String[] { "jdk.internal.net.http.ImmutableHttpRequest",
											"jdk.internal.net.http.HttpResponseImpl" });
		}
	}

	@Override
	public boolean perform(final ClassLoader loader, final Class<?> classBeingRedefined,
			final byte[] classfileBuffer, final ClassWrapper cw) {
		if (!filter().allow(cw)) {
			return false;
		}
		return perform(cw);
	}

	private boolean perform(final ClassWrapper clazz) {
		// Null means no selector matched, and perform() returns false.
		final MethodSelector selector = findByOrNull(clazz);
		return selector != null && patch(clazz, selector);
	}

	private boolean patch(final ClassWrapper clazz, final MethodSelector selector) {
		// The validator is called without an access argument, unlike ServicePointCut.
		return patchExecutor.patch(clazz, selector,
				(m, c, s) -> PointCutValidator.validation(filter(), c.getClassName(), m)
						&& AsmPointCutUtility.isMethodOk(m, s));
	}
}
