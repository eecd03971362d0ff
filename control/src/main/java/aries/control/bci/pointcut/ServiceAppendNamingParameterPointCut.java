/*
 * Marks classes for a service-naming bytecode patch, chosen by the "service_append_naming_param"
 * config. The constructor wires a patch executor, filter and ordered callback into a
 * PerformExecutor, then calls refresh. Refresh rebuilds the class selector and callback parameters
 * from that config, and perform passes each class to the executor with the current selector.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.PatchCallbackWithOrder;
import aries.control.bci.PatchExecutor;
import aries.control.bci.PerformExecutor;
import aries.control.bci.filter.ServiceAppendNamingFilter;
import aries.control.bci.type.ServiceAppendNamingParameter;
import aries.control.pointcut.ClassSelector;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.util.StringKeyHashtable;

/**
 * 서비스 명명 파라미터 set
 *
 */
public class ServiceAppendNamingParameterPointCut extends AbstractPointCut {

    private final PatchCallbackWithOrder patchCallback;

    private final PerformExecutor performExecutor;

    private ClassSelector byParameter;

    public ServiceAppendNamingParameterPointCut() {
        patchExecutor = new PatchExecutor(getClass(), ServiceAppendNamingParameter.TYPE);

        filter = new ServiceAppendNamingFilter();

        patchCallback = new PatchCallbackWithOrder(filter);
        performExecutor = new PerformExecutor(this, patchExecutor, patchCallback);

        // Runs last because refresh writes to patchCallback and filter, which must already be
        // assigned.
        refresh();
    }

    @Override
    public void refresh() {
        // One parsed table feeds both the selector and the callback, so they agree after each
        // refresh.
        final StringKeyHashtable parsedParameter = ConfigCache.getHashtableForValues("service_append_naming_param");
        byParameter = ClassSelector.create(parsedParameter);
        patchCallback.setParameter(parsedParameter);

        filter().refresh();
    }

    @Override
    public boolean perform(final ClassLoader loader, final Class<?> classBeingRedefined, final byte[] classfileBuffer, ClassWrapper cw) {
        // Only the wrapped class and the current selector decide the result.
        return performExecutor.perform(cw, byParameter);
    }
}
