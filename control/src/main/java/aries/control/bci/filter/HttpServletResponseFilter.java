/*
 * Selects servlet response classes, and allow uses isA alone, without the inherited
 * anonymous-class ignore rule.
 */
package aries.control.bci.filter;

import aries.control.util.ServletInterface;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class HttpServletResponseFilter extends AbstractFilter {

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
        // The wrapper form tests each name from getInterfaceNames, while the string form tests the
        // class name itself, so the two can disagree for the same class.
        for (String interfaceName : cw.getInterfaceNames()) {
            if (ServletInterface.isServletResponse(interfaceName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isA(String className) {
        return ServletInterface.isServletResponse(className);
    }

}
