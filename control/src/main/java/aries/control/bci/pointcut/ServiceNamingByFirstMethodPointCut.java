/*
 * Instruments the first method of a service for naming, from classes or interfaces listed under
 * service_naming_by_first_method. refresh builds both the class selector and the interface
 * selector from that same key, so one entry can match either a class of that name or one
 * implementing it. perform applies the first-method filter, resolves a selector through the
 * inherited getSelector, and patches with a basic callback.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.PatchCallback;
import aries.control.bci.PatchCallbackBasic;
import aries.control.bci.PatchExecutor;
import aries.control.bci.filter.ServiceNamingByFirstMethodFilter;
import aries.control.bci.type.ServiceNamingByFirstMethod;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.org.objectweb.asm.extend.ClassWrapper;

/**
 * 서비스 명명 시작 메소드
 */
public class ServiceNamingByFirstMethodPointCut extends AbstractPointCut {

	private final PatchCallback patchCallback;

	public ServiceNamingByFirstMethodPointCut() {
		patchExecutor = new PatchExecutor(getClass(), ServiceNamingByFirstMethod.TYPE);

		// The filter is replaced before the callback is built, so the callback receives this
		// filter.
		filter = new ServiceNamingByFirstMethodFilter();

		patchCallback = new PatchCallbackBasic(filter);

		refresh();
	}

	@Override
	public void refresh() {
		classSelector = ClassSelector.create(ConfigCache.getValues("service_naming_by_first_method"));
		// Reading the same key twice gives both selectors identical entries; the inherited
		// getSelector decides which one matches a given class.
		interfaceSelector = ClassSelector.create(ConfigCache.getValues("service_naming_by_first_method"));

		filter().refresh();
	}

	@Override
	public boolean perform(final ClassLoader loader, final Class<?> classBeingRedefined, final byte[] classfileBuffer,
						   ClassWrapper clazz) {
		if (!filter().allow(clazz)) {
			return false;
		}

		MethodSelector selector = getSelector(clazz);
		// A null selector means neither selector matched, so nothing is patched.
		return selector != null && patch(clazz, selector);
	}

	private boolean patch(ClassWrapper clazz, final MethodSelector selector) {
		return patchExecutor.patch(clazz, selector, patchCallback);
	}

}
