/*
 * Patches methods listed in profile_method_return, bound to MethodReturnType. refresh rebuilds the
 * byReturn selector and refreshes both the method filter and MethodReturnFilter. isTarget checks
 * the method filter and the selector by name. perform additionally requires MethodReturnFilter to
 * accept the class wrapper before it looks up the method selector and patches through the basic
 * callback.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.IFilter;
import aries.control.bci.PatchCallback;
import aries.control.bci.PatchCallbackBasic;
import aries.control.bci.PatchExecutor;
import aries.control.bci.filter.MethodPointCutFilter;
import aries.control.bci.filter.MethodReturnFilter;
import aries.control.bci.type.MethodReturnType;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class MethodReturnPointCut extends AbstractDefaultPointCut
{
    private final PatchCallback patchCallback;
    private ClassSelector byReturn;
    private final IFilter methodReturnFilter;

    public MethodReturnPointCut()
    {
        patchExecutor = new PatchExecutor(this.getClass(), MethodReturnType.INSTANCE);
        filter = new MethodPointCutFilter();
        methodReturnFilter = new MethodReturnFilter();
        // The callback is built from the same filter instance, so refreshing filter also affects
        // the callback's checks.
        patchCallback = new PatchCallbackBasic(filter);
        refresh();
    }

    @Override
    public void refresh()
    {
        // Rebuilt from configuration on each refresh, so removed entries stop matching.
        byReturn = ClassSelector.create(ConfigCache.getValues("profile_method_return"));
        filter.refresh();
        methodReturnFilter.refresh();
    }

    @Override
    public boolean isTarget(String className)
    {
        // A class rejected by the filter is not a target even if byReturn names it.
        if (!filter().allow(className))
            return false;
        return byReturn.byClass(className) != null;
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer,
            ClassWrapper cw)
    {
        if (!filter().allow(cw))
            return false;
        // Checked after the method filter; either rejection leaves the class unpatched.
        if (!methodReturnFilter.isA(cw))
            return false;
        // The lookup is by class name only; a null result means no methods of this class are
        // selected.
        MethodSelector selector = byReturn.byClass(cw.getClassName());
        return selector != null && patch(cw, selector);
    }

    private boolean patch(ClassWrapper clazz, MethodSelector selector)
    {
        return patchExecutor.patch(clazz, selector, patchCallback);
    }
}
