/*
 * Patches methods chosen by the "service_user_param" configuration with the ServiceUserParameter
 * patch type. refresh() parses the setting into one table that feeds both the class selector and
 * the ordered callback, and perform() hands every class straight to the PerformExecutor with that
 * selector.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.PatchCallbackWithOrder;
import aries.control.bci.PatchExecutor;
import aries.control.bci.PerformExecutor;
import aries.control.bci.type.ServiceUserParameter;
import aries.control.pointcut.ClassSelector;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.util.StringKeyHashtable;

public class ServiceUserParameterPointCut extends AbstractPointCut {

	private final PatchCallbackWithOrder patchCallback;
	private final PerformExecutor performExecutor;
	/**
	 * Replaced by every refresh(), so perform() uses the latest configuration.
	 */
	private ClassSelector byParameter;

	public ServiceUserParameterPointCut() {
		patchExecutor = new PatchExecutor(getClass(), ServiceUserParameter.TYPE);
		patchCallback = new PatchCallbackWithOrder(filter);
		performExecutor = new PerformExecutor(this, patchExecutor, patchCallback);
		refresh();
	}

	@Override
	public void refresh() {
		// One parse feeds both byParameter and the callback, keeping selection and parameter
		// handling in step.
		final StringKeyHashtable parsedParameter = ConfigCache.getHashtableForValues("service_user_param");
		byParameter = ClassSelector.create(parsedParameter);
		patchCallback.setParameter(parsedParameter);
		filter().refresh();
	}

	@Override
	public boolean perform(final ClassLoader loader, final Class<?> classBeingRedefined, final byte[] classfileBuffer,
			final ClassWrapper cw) {
		// No filter is checked here before delegating; each class goes straight to the executor.
		return performExecutor.perform(cw, byParameter);
	}
}
