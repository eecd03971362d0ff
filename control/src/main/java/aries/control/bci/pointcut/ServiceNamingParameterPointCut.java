/*
 * Patches loaded classes according to the "profile_service_name_param" setting. The constructor
 * builds the executors, filters and ordered callback, then calls refresh, which turns that setting
 * into a class selector and hands the same table to the callback; perform screens each class with
 * a second filter before passing it to the perform executor.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.IFilter;
import aries.control.bci.PatchCallbackWithOrder;
import aries.control.bci.PatchExecutor;
import aries.control.bci.PerformExecutor;
import aries.control.bci.filter.ServiceNamingParameterFilter;
import aries.control.bci.filter.ServicePointCutFilter;
import aries.control.bci.type.ServiceNamingParameter;
import aries.control.pointcut.ClassSelector;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.util.StringKeyHashtable;

public class ServiceNamingParameterPointCut extends AbstractPointCut {
	private final PatchCallbackWithOrder patchCallback;
	private final IFilter serviceNamingParameterFilter;
	private final PerformExecutor performExecutor;
	private ClassSelector byParameter;

	public ServiceNamingParameterPointCut() {
		patchExecutor = new PatchExecutor(getClass(), ServiceNamingParameter.TYPE);
		filter = new ServicePointCutFilter();
		// The filter must be assigned first, since the callback is built from it.
		patchCallback = new PatchCallbackWithOrder(filter);
		performExecutor = new PerformExecutor(this, patchExecutor, patchCallback);
		serviceNamingParameterFilter = new ServiceNamingParameterFilter();
		// Runs last because refresh uses the callback and both filters.
		refresh();
	}

	@Override
	public void refresh() {
		final StringKeyHashtable parsedParameter = ConfigCache.getHashtableForValues("profile_service_name_param");
		byParameter = ClassSelector.create(parsedParameter);
		patchCallback.setParameter(parsedParameter);
		filter().refresh();
		serviceNamingParameterFilter.refresh();
	}

	@Override
	public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper cw) {
		// Rejected classes return false without reaching the executor.
		if (!serviceNamingParameterFilter.allow(cw)) {
			return false;
		}
		return performExecutor.perform(cw, byParameter);
	}
}
