/*
 * Mirrors the callable wrapper pointcut but targets Reactor's MonoRunnable, with a PatchExecutor
 * bound to ReactiveRunnableWrapType. When "enable_reactor" is set, refresh registers that class.
 * perform checks the filter and looks up the selector, and the executor's predicate validates each
 * candidate against the name "<init>" and AsmPointCutUtility.isMethodOk.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.PatchExecutor;
import aries.control.bci.type.ReactiveRunnableWrapType;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class ReactiveRunnableWrapperPointCut extends AbstractPointCut {

    public ReactiveRunnableWrapperPointCut() {
        patchExecutor = new PatchExecutor(this.getClass(), ReactiveRunnableWrapType.TYPE);
        refresh();
    }

    @Override
    public void refresh() {
        // The selector is rebuilt from scratch on every refresh, so the registration below
        // reflects only the current value of "enable_reactor".
        this.classSelector = ClassSelector.create();
        if (ConfigCache.getBoolean("enable_reactor")) {
            reserve();
        }
        filter().refresh();
    }

    private void reserve() {
        // A bare class entry; no method name or signature narrows it.
        classSelector.add("reactor.core.publisher.MonoRunnable");
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> classBeingRedifined, byte[] bytes, ClassWrapper cw) {
        if (!filter().allow(cw)) {
            return false;
        }
        return perform(cw);
    }

    private boolean perform(ClassWrapper cw) {
        var selector = findByOrNull(cw);
        return selector != null && patch(cw, selector);
    }

    private boolean patch(ClassWrapper cw, MethodSelector selector) {
        // Both the "<init>" validation and isMethodOk must pass for a candidate to be patched.
        return patchExecutor.patch(cw, selector,
                (m, c, s) -> PointCutValidator.validation(c, m, "<init>") &&
                        AsmPointCutUtility.isMethodOk(m, s));
    }

}
