/*
 * Instruments URL-connection classes listed under service_guid_urlconnection to carry the service
 * GUID. refresh rebuilds that selector and refreshes the filter inherited from the default
 * pointcut base. perform checks the filter, looks the class up by exact name, and patches when a
 * selector exists. Method validation here uses only the class name and method, not the filter.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.PatchExecutor;
import aries.control.bci.type.ServiceGuidUrlConnection;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;

/**
 * Service GUID URL Connection PointCut
 */
public class ServiceGuidUrlConnectionPointCut extends AbstractDefaultPointCut {

    /**
     * Holds only the configured class names; it is replaced on every refresh.
     */
    private ClassSelector urlConnection;

    public ServiceGuidUrlConnectionPointCut() {
        patchExecutor = new PatchExecutor(getClass(), ServiceGuidUrlConnection.TYPE);

        refresh();
    }

    @Override
    public void refresh() {
        urlConnection = ClassSelector.create(ConfigCache.getValues("service_guid_urlconnection"));

        filter.refresh();
    }

    @Override
    public boolean perform(final ClassLoader loader, final Class<?> classBeingRedefined, final byte[] classfileBuffer,
                           ClassWrapper clazz) {
        if (!filter().allow(clazz)) {
            return false;
        }

        // A class not listed yields null, and the && then skips patching.
        final MethodSelector selector = urlConnection.byClass(clazz.getClassName());
        return selector != null && patch(clazz, selector);
    }

    private boolean patch(final ClassWrapper clazz, final MethodSelector selector) {
        return patchExecutor.patch(clazz, selector, (m, c, s) -> {
            // The filter takes no part in this validation, unlike most other pointcuts; a method
            // must pass both the name-based validation and the selector's method check.
            return PointCutValidator.validation(c.getClassName(), m) && AsmPointCutUtility.isMethodOk(m, s);
        });
    }


}
