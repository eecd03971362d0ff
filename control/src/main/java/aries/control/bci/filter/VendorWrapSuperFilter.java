package aries.control.bci.filter;

import aries.base.config.ConfigCache;
import aries.control.IFilter;
import aries.org.objectweb.asm.extend.ClassWrapper;

/**
 * The vendor JDBC classes named in jdbc_vendor_wrapper_supers (super classes of the generated wrappers).
 */
public class VendorWrapSuperFilter extends AbstractFilter implements IFilter {

    @Override
    public boolean isA(ClassWrapper cw) {
        return this.isA(cw.getClassName());
    }

    @Override
    public boolean isA(String className) {
        return ConfigCache.getStringSet("jdbc_vendor_wrapper_supers").contains(className);
    }
}
