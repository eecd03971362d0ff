/*
 * Patches a single class name with a PatchExecutor bound to ReactiveRunnableEndType when
 * "enable_reactor" is on. refresh rebuilds the selector and refreshes the filter. perform checks
 * the filter, looks up the class's selector, and patches the methods that pass the filter-based
 * validator and AsmPointCutUtility.isMethodOk.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.PatchExecutor;
import aries.control.bci.type.ReactiveRunnableEndType;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class RunnableEndPointCut extends AbstractPointCut {

    public RunnableEndPointCut() {
        this.patchExecutor = new PatchExecutor(this.getClass(), ReactiveRunnableEndType.TYPE);
        refresh();
    }

    @Override
    public void refresh() {
        // A new selector is created on each refresh, so the entry exists only while
        // "enable_reactor" is set.
        this.classSelector = ClassSelector.create();
        if (ConfigCache.getBoolean("enable_reactor")) {
            reserve();
        }
        filter().refresh();
    }

    // for test
    private void reserve() {
        // Registered as a bare class name, with no method name or descriptor.
        classSelector.add("aries.control.bci.pointcut.RunnablePointCutTest$TestDataClass");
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
        // When no selector is found, the method returns false without calling the executor.
        if (selector != null) {
            return patch(cw, selector);
        }
        return false;
    }

    private boolean patch(ClassWrapper cw, MethodSelector selector) {
        // A candidate is patched only if PointCutValidator accepts it for this class and
        // isMethodOk agrees.
        return patchExecutor.patch(cw, selector,
                (m, c, s) -> PointCutValidator.validation(filter(), c.getClassName(), m) &&
                        AsmPointCutUtility.isMethodOk(m, s));
    }

}
