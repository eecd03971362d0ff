/*
 * Patches methods listed in the "profile_service_name_return" configuration with the
 * ServiceNamingReturn patch type. A class must pass the shared service filter and the
 * naming-return filter; its name is then looked up in the byReturn selector, and any
 * MethodSelector found is handed to the PatchExecutor with a PatchCallbackBasic. refresh()
 * rebuilds the selector and refreshes both filters.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.IFilter;
import aries.control.bci.PatchCallback;
import aries.control.bci.PatchCallbackBasic;
import aries.control.bci.PatchExecutor;
import aries.control.bci.filter.ServiceNamingReturnFilter;
import aries.control.bci.filter.ServicePointCutFilter;
import aries.control.bci.type.ServiceNamingReturn;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class ServiceNamingReturnPointCut extends AbstractPointCut {

	/**
	 * Rebuilt by every refresh(); maps class names to the methods whose return value gets patched.
	 */
	private ClassSelector byReturn;
	private final PatchCallback patchCallback;
	private final IFilter serviceNamingReturnFilter;

	public ServiceNamingReturnPointCut() {
		patchExecutor = new PatchExecutor(getClass(), ServiceNamingReturn.TYPE);
		// Assigned before the callback is built, because PatchCallbackBasic receives this filter
		// at construction.
		filter = new ServicePointCutFilter();
		patchCallback = new PatchCallbackBasic(filter);
		serviceNamingReturnFilter = new ServiceNamingReturnFilter();
		refresh();
	}

	@Override
	public void refresh() {
		byReturn = ClassSelector.create(ConfigCache.getValues("profile_service_name_return"));
		filter().refresh();
		serviceNamingReturnFilter.refresh();
	}

	@Override
	public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper clazz) {
		if (!filter().allow(clazz) || !serviceNamingReturnFilter.allow(clazz)) {
			return false;
		}
		// A null result means the class is not configured, and perform() returns false without
		// patching.
		MethodSelector selector = byReturn.byClass(clazz.getClassName());
		return selector != null && patch(clazz, selector);
	}

	private boolean patch(ClassWrapper clazz, MethodSelector selector) {
		return patchExecutor.patch(clazz, selector, patchCallback);
	}
}
