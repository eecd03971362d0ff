/*
 * Gated by "enable_spring_webflux", this pointcut drives a PatchExecutor bound to
 * ReactiveWrapType. It follows the same filter, selector and patch sequence as the other
 * pointcuts. Like ReactiveServicePointCut, it starts the runtime module with the class loader as
 * soon as a selector is found for the class, before the executor runs.
 */
package aries.control.bci.pointcut;

import aries.base.ModuleManager;
import aries.base.config.ConfigCache;
import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.PatchExecutor;
import aries.control.bci.type.ReactiveWrapType;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class ReactiveWrapPointCut extends AbstractPointCut {

    public ReactiveWrapPointCut() {
        patchExecutor = new PatchExecutor(this.getClass(), ReactiveWrapType.TYPE);
        refresh();
    }

    @Override
    public void refresh() {
        // A new empty selector replaces the previous one before the flag is checked.
        this.classSelector = ClassSelector.create();
        if (ConfigCache.getBoolean("enable_spring_webflux")) {
            reserve();
        }
        filter().refresh();
    }

    private void reserve() {
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> classBeingRedifined, byte[] bytes, ClassWrapper cw) {
        if (!filter().allow(cw)) {
            return false;
        }
        return perform(loader, cw);
    }

    private boolean perform(ClassLoader loader, ClassWrapper cw) {
        var selector = findByOrNull(cw);
        // The module start depends only on a selector being found, not on whether the patch
        // succeeds.
        if (selector != null) {
            ModuleManager.startRuntimeModule(loader);
        }
        return selector != null && patch(cw, selector);
    }

    private boolean patch(ClassWrapper cw, MethodSelector selector) {
        // Each candidate must pass the filter-based validator first; isMethodOk is evaluated only
        // when that succeeds.
        return patchExecutor.patch(cw, selector,
                (m, c, s) -> PointCutValidator.validation(filter(), c.getClassName(), m) &&
                        AsmPointCutUtility.isMethodOk(m, s));
    }

}
