package aries.control.bci.pointcut;

import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.PatchExecutor;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;

/**
 * Base of the pointcuts of methods chosen by class, super class, interface and class pattern, and by access.
 */
public abstract class AbstractMethodPointCut extends AbstractPointCut {

    /**
     * @return true if the class may be a target: selected by its name, or by a super class or an interface
     * (those of a class being redefined are known, those of a new class only once it is read)
     */
    @Override
    public boolean isTarget(String className, Class<?> classBeingRedefined) {
        if (getSelector(className) != null) {
            return true;
        }
        if (classBeingRedefined == null) {
            return isNotEmpty(superSelector) || isNotEmpty(interfaceSelector);
        }
        for (Class<?> clazz = classBeingRedefined; clazz != null; clazz = clazz.getSuperclass()) {
            if (isNotEmpty(superSelector) && clazz != classBeingRedefined && superSelector.byClass(clazz.getName()) != null) {
                return true;
            }
            if (isNotEmpty(interfaceSelector) && hasInterface(clazz.getInterfaces())) {
                return true;
            }
        }
        return false;
    }

    private boolean hasInterface(Class<?>[] interfaces) {
        for (Class<?> clazz : interfaces) {
            if (interfaceSelector.byClass(clazz.getName()) != null || hasInterface(clazz.getInterfaces())) {
                return true;
            }
        }
        return false;
    }

    protected MethodSelector getSelectorOrNull(Class<?> classBeingRedefined, ClassWrapper cw) {
        return getSelector(cw);
    }

    protected boolean patch(PatchExecutor patchExecutor, ClassWrapper cw, MethodSelector selector) {
        return patchExecutor.patch(cw, selector, (m, c, s) -> PointCutValidator.validation(filter(), c.getClassName(), m, access)
                && AsmPointCutUtility.isMethodOk(m, s));
    }
}
