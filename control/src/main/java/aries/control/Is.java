/*
 * Tests whether a class name starts with a package prefix, taken either directly or from a
 * pointcut's getPackageOrNull; a null class name gives false.
 */
package aries.control;

import aries.org.objectweb.asm.extend.ClassWrapper;

public class Is {

    public static boolean allow(ClassWrapper obj, IPointCut type) {
        return allow(obj.getClassName(), type.getPackageOrNull());
    }

    public static boolean allow(String className, IPointCut type) {
        return allow(className, type.getPackageOrNull());
    }

    public static boolean allow(String className, String prefix) {
        return className != null && className.startsWith(prefix);
    }

}
