/*
 * Both isA forms accept every class. allow still applies the inherited anonymous-class ignore
 * rule, since only isA is overridden.
 */
package aries.control.bci.filter;

import aries.control.IFilter;
import aries.org.objectweb.asm.extend.ClassWrapper;

/**
 * nothing to do
 * trace all classes, always.
 */
public class DummyFilter extends AbstractFilter implements IFilter {

    @Override
    public boolean isA(ClassWrapper cw) {
        return true;
    }

    @Override
    public boolean isA(String className) {
        return true;
    }
}
