/*
 * Base filter in which every check returns false: no class or method is ignored, and no class
 * matches by wrapper, by name or by class bytes. Subclasses override only the checks they need.
 */
package aries.control.bci.filter;

import aries.control.IFilter;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;

/**
 * nothing to do
 * trace nothing, always.
 */
public abstract class AbstractAllowFilter implements IFilter {

    /*
     * (non-Javadoc)
     * 
     * @see aries.control.IFilter#refresh()
     */
    public void refresh() {
    }

    /**
     * False here means nothing is excluded. Because isA is also false, no class is selected until
     * a subclass overrides isA.
     */
    public boolean ignore(ClassWrapper clazz) {
        return false;
    }

    public boolean ignore(MethodWrapper method) {
        return false;
    }

    public boolean isA(ClassWrapper clazz) {
        return false;
    }

    /**
     * The class bytes are not read; the answer is false whatever they contain.
     */
    public boolean isA(ClassWrapper clazz, byte[] classFileByteCode) {
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see aries.control.IFilter#isA(java.lang.String)
     */
    public boolean isA(String className) {
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see aries.control.IFilter#isA(java.lang.String, byte[])
     */
    public boolean isA(String className, byte[] classFileByteCode) {
        return false;
    }
}
