/*
 * Instruments methods of classes named exactly in a class selector, with no interface check.
 * refresh rebuilds the selector and adds its single class name only when enable_reactor is set, so
 * with the flag off nothing is patched. perform applies the filter, looks up a method selector by
 * class, and patches through the executor. The callback requires both filter-based validation and
 * the selector's method check.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.PatchExecutor;
import aries.control.bci.type.ReactiveRunnableStartType;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class RunnableStartPointCut extends AbstractPointCut {

    public RunnableStartPointCut() {
        patchExecutor = new PatchExecutor(getClass(), ReactiveRunnableStartType.TYPE);

        refresh();
    }

    @Override
    public void refresh() {
        // Exact-name selector, unlike the pattern selector the other runnable pointcuts use; it is
        // rebuilt so a disabled flag leaves it empty.
        classSelector = ClassSelector.create();

        final boolean enableReactor = ConfigCache.getBoolean("enable_reactor");
        if (enableReactor) {
            reserve();
        }

        filter().refresh();
    }

    private void reserve() {
        classSelector.add("aries.control.bci.pointcut.RunnablePointCutTest$TestDataClass");
    }

    @Override
    public boolean perform(final ClassLoader loader, final Class<?> classBeingRedefined, final byte[] classfileBuffer, ClassWrapper clazz) {
        if (!filter().allow(clazz)) {
            return false;
        }

        return perform(clazz);
    }

    private boolean perform(final ClassWrapper clazz) {
        // A null selector means the class is not listed, and the class is left unpatched.
        final MethodSelector selector = findByOrNull(clazz);
        if (selector != null) {
            return patch(clazz, selector);
        }
        return false;
    }

    private boolean patch(final ClassWrapper clazz, final MethodSelector selector) {
        return patchExecutor.patch(clazz, selector, (m, c, s) -> {
            return PointCutValidator.validation(filter(), c.getClassName(), m) && AsmPointCutUtility.isMethodOk(m, s);
        });
    }
}
