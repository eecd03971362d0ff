/*
 * Patches methods listed in the "service_user_return" configuration with the ServiceUserReturn
 * patch type. perform() checks the inherited filter, looks up the class name in byReturn and
 * patches the selected methods through a PatchCallbackBasic. refresh() rebuilds the selector and
 * refreshes the filter.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.PatchCallback;
import aries.control.bci.PatchCallbackBasic;
import aries.control.bci.PatchExecutor;
import aries.control.bci.type.ServiceUserReturn;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class ServiceUserReturnPointCut extends AbstractPointCut {

	/**
	 * Rebuilt on each refresh() from the configured values.
	 */
	private ClassSelector byReturn;
	private final PatchCallback patchCallback;

	public ServiceUserReturnPointCut() {
		patchExecutor = new PatchExecutor(getClass(), ServiceUserReturn.TYPE);
		patchCallback = new PatchCallbackBasic(filter);
		refresh();
	}

	@Override
	public void refresh() {
		byReturn = ClassSelector.create(ConfigCache.getValues("service_user_return"));
		filter().refresh();
	}

	@Override
	public boolean perform(final ClassLoader loader, final Class<?> classBeingRedefined, byte[] classfileBuffer,
			final ClassWrapper clazz) {
		// Rejected classes skip the selector lookup entirely.
		if (!filter().allow(clazz)) {
			return false;
		}
		// A null selector means the class is not listed, so perform() returns false.
		MethodSelector selector = byReturn.byClass(clazz.getClassName());
		return selector != null && patch(clazz, selector);
	}

	private boolean patch(final ClassWrapper clazz, final MethodSelector selector) {
		return patchExecutor.patch(clazz, selector, patchCallback);
	}
}
