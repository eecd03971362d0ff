/*
 * Patches methods named by the profile_method_* settings and, as a fallback, methods listed for
 * automatic sampling. refresh rebuilds the class, superclass, interface and pattern selectors plus
 * the access mask, then refreshes the sampling selector and the filter. Targeting goes through the
 * two-argument isTarget, which applies the filter before the parent check. perform prefers the
 * configured selector with patchExecutor. Only when that finds nothing does it try
 * selectorSampling with the separate sampling executor.
 */
package aries.control.bci.pointcut;

import aries.base.config.Config;
import aries.base.config.ConfigCache;
import aries.control.bci.CommonPointCutUtil;
import aries.control.bci.PatchExecutor;
import aries.control.bci.filter.MethodPointCutFilter;
import aries.control.bci.type.MethodSamplingType;
import aries.control.bci.type.MethodType;
import aries.control.pointcut.ClassPatternSelector;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutUtil;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class MethodPointCut extends AbstractMethodPointCut
{
    private ClassSelector selectorSampling;
    private final PatchExecutor patchExecutorSampling;

    public MethodPointCut()
    {
        patchExecutor = new PatchExecutor(this.getClass(), MethodType.TYPE);
        // The sampling executor is named from the simple class name plus " by AutoMethodProfiler"
        // and bound to MethodSamplingType, separate from the configured-method executor.
        patchExecutorSampling = new PatchExecutor(
                this.getClass().getSimpleName() + " by AutoMethodProfiler",
                MethodSamplingType.TYPE);
        filter = new MethodPointCutFilter();
        // Starts non-null so perform's fallback lookup works even when sampling is never
        // configured.
        selectorSampling = new ClassSelector();
        refresh();
    }

    @Override
    public void refresh()
    {
        classSelector = ClassSelector.create(ConfigCache.getValues("profile_method_class"));
        superSelector = ClassSelector.create(ConfigCache.getValues("profile_method_super"));
        interfaceSelector = ClassSelector
                .create(ConfigCache.getValues("profile_method_interface"));
        classPatternSelector = ClassPatternSelector
                .create(ConfigCache.getValues("profile_method_pattern"));
        access = CommonPointCutUtil.makeAccess(ConfigCache.getValues("profile_method_access"));
        refreshForMethodSampling();
        filter().refresh();
    }

    @Override
    public boolean isTarget(String className)
    {
        // Always false; targeting is decided by the two-argument overload below.
        return false;
    }

    @Override
    public boolean isTarget(String className, Class<?> classBeingRedefined)
    {
        if (!filter().allow(className))
            return false;
        // The parent check runs only for class names the method filter allows.
        return super.isTarget(className, classBeingRedefined);
    }

    private void refreshForMethodSampling()
    {
        // Returning early here or on an empty list leaves selectorSampling as it was before this
        // refresh.
        if (!Config.enable_auto_profile)
            return;
        String[] autoProfileClasses = ConfigCache.getValues("auto_profile_method_class");
        if ((autoProfileClasses == null) || (autoProfileClasses.length == 0))
            return;
        // A fresh selector replaces the old one, so entries dropped from the setting are not
        // carried over.
        selectorSampling = new ClassSelector();
        for (String autoProfileClass : autoProfileClasses)
            /**
             * To preserve the function already specified to the class name,
             * the instance in which the class name is described and the function is
             *  not valid is not added.
             */
            if (!classSelector
                    .containsKey(PointCutUtil.divideClassMethod(autoProfileClass)[0]))
                selectorSampling.add(autoProfileClass);
    }

    @Override
    public boolean perform(ClassLoader classLoader, Class<?> classBeingRedefined,
            byte[] classfileBuffer, ClassWrapper cw)
    {
        /* Because the package condition is added, 'null' is not mandatory for Class Selector.  */
        if (!filter().allow(cw))
            return false;
        // The configured selector takes priority; a class matched there is never patched by the
        // sampling executor.
        MethodSelector selector = getSelectorOrNull(classBeingRedefined, cw);
        if (selector != null)
            return patch(patchExecutor, cw, selector);
        else if (selectorSampling != null)
        {
            // The sampling selector is looked up by class name only, with no superclass, interface
            // or pattern matching.
            selector = selectorSampling.byClass(cw.getClassName());
            if (selector != null)
                return patch(patchExecutorSampling, cw, selector);
        }
        return false;
    }

}
