/*
 * Base filter that builds class ignore selectors from configuration keys and gathers the method
 * selectors that apply to a given class. createIgnore must run before getIgnoreSelectors;
 * otherwise every selector stays null and the result is an empty array. When the fast pointcut
 * flag is set, only the exact-class and pattern selectors are built and consulted, and superclass
 * and interface lookups are skipped. allow combines the anonymous-class ignore rule with isA,
 * which by default matches every name.
 */
package aries.control.bci.filter;

import aries.base.config.ConfigCache;
import aries.control.IFilter;
import aries.control.bci.util.PointCutUtility;
import aries.control.pointcut.ClassPatternSelector;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class AbstractFilter implements IFilter {

    private ClassSelector selectIgnoreClass = null;
    private ClassSelector selectIgnoreSuper = null;
    private ClassSelector selectIgnoreInterface = null;

    private ClassPatternSelector selectIgnoreClassPattern = null;

    /**
     * Read once when the filter is created; it decides both which selectors are built and which
     * lookup path getIgnoreSelectors takes.
     */
    boolean useFastPointCutForPerformance = ConfigCache.getBoolean("_use_fast_pointcut_for_performance");

    /**
     * The arguments are configuration keys, not values; each is resolved through
     * ConfigCache.getValues.
     */
    void createIgnore(String ignore_class, String ignore_super, String ignore_interface, String ignore_class_pattern) {
        this.createIgnore(ignore_class, ignore_super, ignore_interface, ignore_class_pattern, useFastPointCutForPerformance);
    }

    private void createIgnore(String ignore_class, String ignore_super, String ignore_interface, String ignore_class_pattern, boolean useFastPointCutForPerformance) {
        this.selectIgnoreClass = ClassSelector.create(ConfigCache.getValues(ignore_class));
        this.selectIgnoreClassPattern = ClassPatternSelector.create(ConfigCache.getValues(ignore_class_pattern));
        // In fast mode the superclass and interface selectors stay null, and isEmpty then treats
        // them as not configured.
        if (useFastPointCutForPerformance == true) {
            return;
        }
        this.selectIgnoreSuper = ClassSelector.create(ConfigCache.getValues(ignore_super));
        this.selectIgnoreInterface = ClassSelector.create(ConfigCache.getValues(ignore_interface));
    }

    /**
     * The fast path works from the class name alone, so it never has to resolve the class
     * hierarchy.
     */
    MethodSelector[] getIgnoreSelectors(ClassWrapper cw) {
        if (useFastPointCutForPerformance == true) {
            return findAllIgnoreSelector(cw.getClassName());
        } else {
            return findAllIgnoreSelector(cw);
        }
    }

    private MethodSelector[] findAllIgnoreSelector(ClassWrapper cw) {
        List<MethodSelector> list = Collections.synchronizedList(new ArrayList<>());
        findIgnorePattern(list, cw.getClassName());
        findIgnoreClass(list, cw.getClassName());
        if (useFastPointCutForPerformance == true) {
            return (list).toArray(new MethodSelector[0]);
        }
        findIgnoreSuperClass(list, cw);
        findIgnoreInterfaces(list, cw);
        // Selectors are collected in order: pattern, exact class, superclass, then interface, so
        // one class can yield up to one entry from each of the last three kinds.
        return list.toArray(new MethodSelector[0]);
    }

    private MethodSelector[] findAllIgnoreSelector(String className) {
        List<MethodSelector> list = Collections.synchronizedList(new ArrayList<>());
        findIgnorePattern(list, className);
        findIgnoreClass(list, className);
        return list.toArray(new MethodSelector[0]);
    }

    private void findIgnorePattern(List<MethodSelector> list, String className) {
        if (isEmpty(this.selectIgnoreClassPattern)) {
            return;
        }

        // The pattern selector may return null or an empty array, and both cases add nothing.
        MethodSelector[] ss = this.selectIgnoreClassPattern.byPatternOrNull(className);
        if (ss != null && ss.length > 0) {
            list.addAll(Arrays.asList(ss));
        }
    }

    private void findIgnoreClass(List<MethodSelector> list, String className) {
        if (isEmpty(this.selectIgnoreClass)) {
            return;
        }

        MethodSelector s = this.selectIgnoreClass.byClass(className);
        if (s != null) {
            list.add(s);
        }
    }

    private void findIgnoreSuperClass(List<MethodSelector> list, ClassWrapper cw) {
        if (isEmpty(this.selectIgnoreSuper)) {
            return;
        }

        // The superclass selector is matched against every superclass name of the class, not just
        // its direct parent.
        MethodSelector s = this.selectIgnoreSuper.bySuper(cw.getAllSuperClassNames());
        if (s != null) {
            list.add(s);
        }
    }

    private void findIgnoreInterfaces(List<MethodSelector> list, ClassWrapper cw) {
        if (isEmpty(this.selectIgnoreInterface)) {
            return;
        }

        MethodSelector s = this.selectIgnoreInterface.byInterface(cw.getAllInterfaceNames());
        if (s != null) {
            list.add(s);
        }
    }

    /**
     * A null selector means the ignore key was never configured.
     */
    private boolean isEmpty(ClassSelector s) {
        return s == null || s.isEmpty();
    }

    public void refresh() {
    }

    /**
     * A class is allowed only when it is not ignored and it also passes isA.
     */
    public boolean allow(ClassWrapper cw) {
        return (!this.ignore(cw) && this.isA(cw));
    }

    public boolean allow(String className) {
        return (!this.ignore(className) && this.isA(className));
    }

    public boolean ignore(ClassWrapper cw) {
        return this.ignore(cw.getClassName());
    }

    /**
     * A class is ignored exactly when PointCutUtility.allowAnonymousClass rejects its name.
     */
    private boolean ignore(String className) {
        return !PointCutUtility.allowAnonymousClass(className);
    }

    public boolean ignore(MethodWrapper mw) {
        return false;
    }

    public boolean isA(ClassWrapper cw, byte[] dataBufferFallback) {
        return this.isA(cw);
    }

    public boolean isA(String className, byte[] dataBufferFallback) {
        return this.isA(className);
    }

    public boolean isA(ClassWrapper cw) {
        return this.isA(cw.getClassName());
    }

    public boolean isA(String className) {
        return true;
    }
}
