/*
 * Instruments service-naming methods chosen by four configured selectors: exact class, superclass,
 * interface and name pattern. refresh rebuilds all four from their service_append_naming_* keys
 * and turns the configured access list into the access value used during validation. perform
 * applies the naming filter, asks the inherited getSelector for a method selector, and patches
 * only when one is found. The callback requires both filter-plus-access validation and the
 * selector's method check.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.CommonPointCutUtil;
import aries.control.bci.PatchExecutor;
import aries.control.bci.filter.ServiceAppendNamingFilter;
import aries.control.bci.type.ServiceAppendNaming;
import aries.control.pointcut.ClassPatternSelector;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;

/**
 * 서비스 명명 append
 *
 */
public class ServiceAppendNamingPointCut extends AbstractPointCut {

    public ServiceAppendNamingPointCut() {
        patchExecutor = new PatchExecutor(getClass(), ServiceAppendNaming.TYPE);

        // The naming filter replaces the inherited one before refresh, so refresh and every later
        // filter() call use it.
        filter = new ServiceAppendNamingFilter();

        refresh();
    }

    @Override
    public void refresh() {

        // Each selector is rebuilt from its own key, so an empty key leaves that selector without
        // entries while the others still apply.
        classSelector = ClassSelector.create(ConfigCache.getValues("service_append_naming_class"));
        superSelector = ClassSelector.create(ConfigCache.getValues("service_append_naming_super"));
        interfaceSelector = ClassSelector.create(ConfigCache.getValues("service_append_naming_interface"));
        classPatternSelector = ClassPatternSelector.create(ConfigCache.getValues("service_append_naming_pattern"));

        final String[] access = ConfigCache.getValues("service_append_naming_access");
        // The access strings are converted once per refresh, not once per class, and are passed to
        // every validation.
        this.access = CommonPointCutUtil.makeAccess(access);

        filter().refresh();
    }

    @Override
    public boolean perform(final ClassLoader loader, final Class<?> classBeingRedefined, final byte[] classfileBuffer, ClassWrapper clazz) {
        if (!filter().allow(clazz)) {
            return false;
        }

        // The selector is resolved through the inherited lookup across the four selectors; null
        // means none matched.
        final MethodSelector selector = getSelector(clazz);
        return selector != null && patch(clazz, selector);
    }

    private boolean patch(final ClassWrapper clazz, final MethodSelector selector) {
        return patchExecutor.patch(clazz, selector, (m, c, s) -> {
            // The access argument limits which methods qualify, on top of the filter and the
            // method check.
            return PointCutValidator.validation(filter(), c.getClassName(), m, access) && AsmPointCutUtility.isMethodOk(m, s);
        });
    }
}
