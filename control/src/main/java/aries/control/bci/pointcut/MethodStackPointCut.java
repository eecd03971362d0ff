/*
 * Patches methods named in profile_method_stack_class with StackTraceType and registers each
 * configured entry in MethodStackCache. One anonymous PatchCallback decides per method whether to
 * patch and remembers in a field whether the selector matches the method with the stricter check.
 * patch then hands that result to Patch.patch. The executor must call condition for a method
 * before patch for that same method, since the field holds only the latest result.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.base.util.MethodStackCache;
import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.Patch;
import aries.control.bci.PatchCallback;
import aries.control.bci.PatchExecutor;
import aries.control.bci.type.StackTraceType;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;

public class MethodStackPointCut extends AbstractPointCut
{
    private final PatchCallback patchCallback;

    public MethodStackPointCut()
    {
        patchExecutor = new PatchExecutor(this.getClass(), StackTraceType.TYPE);

        // The callback is created once per pointcut, so strictMethodDescriptor is shared across
        // all classes this instance patches.
        patchCallback = new PatchCallback()
        {
            private boolean strictMethodDescriptor = false;

            @Override
            public boolean condition(MethodWrapper m, ClassWrapper c, MethodSelector s)
            {
                if (PointCutValidator.validation(c.getClassName(), m)
                        && AsmPointCutUtility.isMethodOk(m, s))
                {
                    // Saved only when condition returns true; a rejected method leaves the
                    // previous value in place.
                    strictMethodDescriptor = strictMethodDescriptor(m, s);
                    return true;
                } else
                    return false;
            }

            @Override
            public boolean patch(MethodWrapper m, Patch p, ClassWrapper c)
            {
                return p.patch(c, m, strictMethodDescriptor);
            }

            private boolean strictMethodDescriptor(MethodWrapper m, MethodSelector s)
            {
                // Repeats the selector match with the third argument set to true, and that answer
                // decides the flag passed to Patch.patch.
                return s.isSelected(m.mn.name, m.mn.desc, true);
            }
        };

        refresh();
    }

    @Override
    public void refresh()
    {
        classSelector = ClassSelector.create(ConfigCache.getValues("profile_method_stack_class"));
        // The setting is read a second time here; each value is put into MethodStackCache only
        // when not already there, so a repeated refresh does not add it twice.
        for (String value : ConfigCache.getValues("profile_method_stack_class"))
        {
            if (!MethodStackCache.INSTANCE.contain(value))
                MethodStackCache.INSTANCE.put(value);
        }
        filter.refresh();
    }

    @Override
    public boolean isTarget(String className)
    {
        // Delegates to the class-name lookup; a null selector means not a target.
        return getSelector(className) != null;
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer,
            ClassWrapper clazz)
    {
        if (!filter().allow(clazz))
            return false;
        MethodSelector selector = getSelector(clazz);
        // Patching proceeds only when a selector exists for this class wrapper.
        return selector != null && patch(clazz, selector);
    }

    private boolean patch(ClassWrapper clazz, MethodSelector selector)
    {
        return patchExecutor.patch(clazz, selector, patchCallback);
    }

}
