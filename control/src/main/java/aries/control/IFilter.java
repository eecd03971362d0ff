/*
 * Defines the class filter a pointcut uses to decide, by class wrapper, class name or bytes, which
 * classes and methods to allow, ignore or match, with refresh to reload its state.
 */
package aries.control;

import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;

public interface IFilter {

    void refresh();

    boolean allow(ClassWrapper clazz);

    boolean allow(String className);

    boolean ignore(ClassWrapper clazz);

    boolean ignore(MethodWrapper mn);

    boolean isA(ClassWrapper clazz);

    boolean isA(ClassWrapper clazz, byte[] data);

    boolean isA(String className);

    boolean isA(String className, byte[] data);

}
