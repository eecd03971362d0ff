/*
 * Patches methods of classes chosen by the profile_asynchronous_class names or the
 * profile_asynchronous_pattern patterns, using the executor for ProfileThreadInterfaceInvokeType.
 * It reads the same two keys as ThreadInterfacePointCut, so both select the same classes. They
 * differ in executor type and validation: here a method is checked by class name and method, with
 * no filter or "<init>" argument. perform needs only the filter's approval and then prefers a
 * pattern match over an exact-name match.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.PatchExecutor;
import aries.control.bci.type.ProfileThreadInterfaceInvokeType;
import aries.control.pointcut.ClassPatternSelector;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class ThreadInterfaceInvokePointCut extends AbstractPointCut {

    public ThreadInterfaceInvokePointCut() {
        this.patchExecutor = new PatchExecutor(this.getClass(), ProfileThreadInterfaceInvokeType.TYPE);
        refresh();
    }

    @Override
    public void refresh() {
        // No enable flag guards these selectors; empty configuration values leave nothing to
        // match.
        this.classSelector = ClassSelector.create(ConfigCache.getValues("profile_asynchronous_class"));
        this.classPatternSelector = ClassPatternSelector.create(ConfigCache.getValues("profile_asynchronous_pattern"));
        this.filter().refresh();
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper cw) {
        if (!this.filter().allow(cw)) {
            return false;
        }

        return perform(cw);
    }

    private boolean perform(ClassWrapper cw) {
        // A pattern match wins and skips the exact-name lookup.
        MethodSelector selector = findOrNullFromPatternSelector(cw);
        if (selector != null) {
            return patch(cw, selector);
        }

        selector = findByOrNull(cw);
        return selector != null && patch(cw, selector);
    }

    private boolean patch(ClassWrapper cw, MethodSelector ms) {
        // Validation here takes only the class name and method, unlike the filter-based form used
        // elsewhere.
        return this.patchExecutor.patch(cw, ms, (m, c, s) -> PointCutValidator.validation(c.getClassName(), m) && AsmPointCutUtility.isMethodOk(m, s));
    }
}
