/*
 * Patches the lookup method of JNDI naming-context classes. perform requires the filter to allow
 * the class. The class must also be either javax.naming.InitialContext, while
 * enable_reserved_context_pointcut is on, or a name in the naming_context_class set. Interfaces
 * are never matched. No method selector is passed, so the callback decides per method by handing
 * PointCutValidator the class, the method and the name lookup.
 */
package aries.control.bci.pointcut;

import aries.base.config.AgentBaseConfigValueDef;
import aries.base.config.ConfigCache;
import aries.control.bci.PatchCallback;
import aries.control.bci.PatchExecutor;
import aries.control.bci.type.ContextType;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.util.StringSet;

public class ContextPointCut extends AbstractDefaultPointCut {
    public static final String LOOKUP_METHOD = "lookup";

    private final PatchCallback patchCallback;

    public ContextPointCut() {
        patchExecutor = new PatchExecutor(getClass(), ContextType.TYPE);
        patchCallback = (m, c, s) -> PointCutValidator.validation(c, m, LOOKUP_METHOD);
        refresh();
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper clazz) {
        if (!filter().allow(clazz)) {
            return false;
        }
        if (!isInitialContext(clazz) && !isNamingContextClass(clazz)) {
            return false;
        }
        return patch(clazz);
    }

    private boolean patch(ClassWrapper clazz) {
        return patchExecutor.patch(clazz, null, patchCallback);
    }

    private boolean isInitialContext(ClassWrapper clazz) {
        return isInitialContext(clazz.isInterface(), clazz.getClassName());
    }

    private boolean isInitialContext(boolean isInterface, String className) {
        // The flag defaults to true, so InitialContext is matched unless the key is set to false.
        return !isInterface
                && ConfigCache.getBoolean("enable_reserved_context_pointcut", true)
                && ("javax.naming.InitialContext".equals(className));
    }

    private boolean isNamingContextClass(ClassWrapper clazz) {
        return isNamingContextClass(clazz.isInterface(), clazz.getClassName());
    }

    private boolean isNamingContextClass(boolean isInterface, String className) {
        // The set is read from ConfigCache on every call rather than kept in a field.
        // AgentBaseConfigValueDef.naming_context_class is the default.
        StringSet namingContextClass = ConfigCache.getStringSet("naming_context_class", AgentBaseConfigValueDef.naming_context_class);
        return !isInterface && namingContextClass.contains(className);
    }
}
