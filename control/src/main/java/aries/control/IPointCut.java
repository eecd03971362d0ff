/*
 * Defines a pointcut: perform applies it to a class being loaded or redefined, alongside target
 * checks, a package prefix, a filter and refresh.
 */
package aries.control;

import aries.org.objectweb.asm.extend.ClassWrapper;

public interface IPointCut {

    boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] buffer, ClassWrapper cn);

    void refresh();

    IFilter filter();

    boolean isTarget(String name);

    boolean isTarget(String name, Class<?> classBeingRedefined);

    String getPackageOrNull();

    boolean isType(Object info);

    String getName();

}
