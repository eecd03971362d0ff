/*
 * Selects classes and methods from the profile_method_param setting and patches them through a
 * shared PerformExecutor bound to MethodParameterType. refresh parses the setting once, builds the
 * byParameter selector from it and hands the same parsed table to the ordered patch callback.
 * isTarget applies the method filter and then the selector. perform first requires
 * MethodParameterFilter to accept the class and then lets the executor patch against byParameter.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.IFilter;
import aries.control.bci.PatchCallbackWithOrder;
import aries.control.bci.PatchExecutor;
import aries.control.bci.PerformExecutor;
import aries.control.bci.filter.MethodParameterFilter;
import aries.control.bci.filter.MethodPointCutFilter;
import aries.control.bci.type.MethodParameterType;
import aries.control.pointcut.ClassSelector;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.util.StringKeyHashtable;

/**
 * Patches the methods configured in "profile_method_param".
 */
public class MethodParameterPointCut extends AbstractDefaultPointCut
{
    private final PatchCallbackWithOrder patchCallback;
    private final IFilter methodParameterFilter;
    private final PerformExecutor performExecutor;

    private ClassSelector byParameter;

    public MethodParameterPointCut()
    {
        patchExecutor = new PatchExecutor(this.getClass(), MethodParameterType.INSTANCE);
        filter = new MethodPointCutFilter();
        // Order matters: the callback needs filter, and performExecutor needs both patchExecutor
        // and the callback, so each line depends on the ones above.
        patchCallback = new PatchCallbackWithOrder(filter);
        performExecutor = new PerformExecutor(this, patchExecutor, patchCallback);
        methodParameterFilter = new MethodParameterFilter();
        // Runs last because it uses patchCallback and methodParameterFilter, which are assigned
        // just above.
        refresh();
    }

    @Override
    public void refresh()
    {
        // The parsed table feeds both the selector and the callback, so class selection and
        // per-method parameters come from one read of the setting.
        StringKeyHashtable parsedParameter = ConfigCache
                .getHashtableForValues("profile_method_param");
        byParameter = ClassSelector.create(parsedParameter);
        patchCallback.setParameter(parsedParameter);
        filter().refresh();
        methodParameterFilter.refresh();
    }

    @Override
    public boolean isTarget(String className)
    {
        // A class rejected by the method filter is not targeted even when byParameter names it.
        if (!filter().allow(className))
            return false;
        return byParameter.byClass(className) != null;
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer,
            ClassWrapper cw)
    {
        // Unlike isTarget, this path uses methodParameterFilter.isA on the wrapper rather than the
        // method filter.
        if (!methodParameterFilter.isA(cw))
            return false;
        return performExecutor.perform(cw, byParameter);
    }

}
