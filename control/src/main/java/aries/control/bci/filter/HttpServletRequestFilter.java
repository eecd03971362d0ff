/*
 * Matches a class when ServletInterface.isServletRequest accepts its own name. allow uses isA
 * alone, so the inherited anonymous-class ignore rule is not applied.
 */
package aries.control.bci.filter;

import aries.control.util.ServletInterface;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class HttpServletRequestFilter extends AbstractFilter {

    @Override
    public boolean allow(ClassWrapper cw) {
        return this.isA(cw);
    }

    @Override
    public boolean allow(String className) {
        return this.isA(className);
    }

    @Override
    public boolean isA(ClassWrapper cw) {
        return ServletInterface.isServletRequest(cw.getClassName());
    }

    @Override
    public boolean isA(String className) {
        return ServletInterface.isServletRequest(className);
    }

}
