package aries.control.bci.pointcut;

import aries.control.IFilter;
import aries.control.IPointCut;
import aries.control.bci.CommonPointCutUtil;
import aries.control.bci.PatchExecutor;
import aries.control.bci.filter.IgnorePointCutFilter;
import aries.control.pointcut.ClassPatternSelector;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.org.objectweb.asm.extend.ClassWrapper;

/**
 * Base of the pointcuts: the selectors of the target classes and methods (set by refresh() from the configuration),
 * the filter, the access modes, and the PatchExecutor that patches the selected methods.
 */
public abstract class AbstractPointCut implements IPointCut {

    protected ClassSelector classSelector;
    protected ClassSelector superSelector;
    protected ClassSelector interfaceSelector;
    protected ClassPatternSelector classPatternSelector;
    protected PatchExecutor patchExecutor;
    protected IFilter filter = new IgnorePointCutFilter();
    protected byte access = CommonPointCutUtil.makeAccess(null);
    protected String name = getClass().getSimpleName();

    @Override
    public IFilter filter() {
        return filter;
    }

    /**
     * @return true if the class is selected by its name
     */
    @Override
    public boolean isTarget(String className) {
        return getSelector(className) != null;
    }

    @Override
    public boolean isTarget(String className, Class<?> classBeingRedefined) {
        return false;
    }

    @Override
    public String getPackageOrNull() {
        return null;
    }

    @Override
    public boolean isType(Object info) {
        return getClass().isInstance(info);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * @return the methods selected for the class by its name, or null
     */
    protected MethodSelector findByOrNull(ClassWrapper cw) {
        return classSelector != null ? classSelector.byClass(cw.getClassName()) : null;
    }

    /**
     * @return the methods selected for the class by a class name pattern, or null
     */
    protected MethodSelector findOrNullFromPatternSelector(ClassWrapper cw) {
        return classPatternSelector != null ? classPatternSelector.byPattern(cw.getClassName()) : null;
    }

    /**
     * @return the methods selected by the class name or a class name pattern, or null
     */
    protected MethodSelector getSelector(String className) {
        MethodSelector selector = classSelector != null ? classSelector.byClass(className) : null;
        if (selector == null && classPatternSelector != null) {
            selector = classPatternSelector.byPattern(className);
        }
        return selector;
    }

    /**
     * @return the methods selected by the class name, a pattern, a super class or an interface, or null
     */
    protected MethodSelector getSelector(ClassWrapper cw) {
        MethodSelector selector = getSelector(cw.getClassName());
        if (selector == null && isNotEmpty(superSelector)) {
            selector = superSelector.bySuper(cw.getAllSuperClassNames());
        }
        if (selector == null && isNotEmpty(interfaceSelector)) {
            selector = interfaceSelector.byInterface(cw.getAllInterfaceNames());
        }
        return selector;
    }

    static boolean isNotEmpty(ClassSelector selector) {
        return selector != null && !selector.isEmpty();
    }
}
