/*
 * Patches user-chosen methods named by the profile_custom_* config keys. Classes are selected by
 * name, superclass, interface or pattern, and methods are limited by access modifiers. A
 * CustomMethodPointCutFilter replaces the inherited filter, and refresh rebuilds every selector
 * from config before refreshing it. The one-argument isTarget always returns false, so targeting
 * goes through the two-argument form, which checks the filter by class name before the inherited
 * check. perform repeats the filter check on the wrapper, then gets a selector and patches.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.CommonPointCutUtil;
import aries.control.bci.PatchExecutor;
import aries.control.bci.filter.CustomMethodPointCutFilter;
import aries.control.bci.type.CustomMethodType;
import aries.control.pointcut.ClassPatternSelector;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class CustomMethodPointCut extends AbstractMethodPointCut {

    public CustomMethodPointCut() {
        patchExecutor = new PatchExecutor(getClass(), CustomMethodType.TYPE);
        // The filter must be assigned before refresh, because refresh calls filter.refresh.
        filter = new CustomMethodPointCutFilter();
        refresh();
    }

    @Override
    public void refresh() {
        classSelector = ClassSelector.create(ConfigCache.getValues("profile_custom_class"));
        superSelector = ClassSelector.create(ConfigCache.getValues("profile_custom_super"));
        interfaceSelector = ClassSelector.create(ConfigCache.getValues("profile_custom_interface"));
        classPatternSelector = ClassPatternSelector.create(ConfigCache.getValues("profile_custom_pattern"));
        access = CommonPointCutUtil.makeAccess(ConfigCache.getValues("profile_custom_access"));
        filter.refresh();
    }

    @Override
    public boolean isTarget(String className) {
        return false;
    }

    @Override
    public boolean isTarget(String className, Class<?> classBeingRedefined) {
        if (!filter().allow(className)) {
            return false;
        }
        return super.isTarget(className, classBeingRedefined);
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper clazz) {
        if (!filter().allow(clazz)) {
            return false;
        }
        MethodSelector selector = getSelectorOrNull(classBeingRedefined, clazz);
        return selector != null && patch(patchExecutor, clazz, selector);
    }
}
