package aries.control.bci.filter;

import aries.base.config.ConfigCache;
import aries.control.IFilter;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class ServiceNamingByFirstMethodFilter extends AbstractFilter implements IFilter {

    @Override
    public boolean isA(ClassWrapper cw) {
        return this.isA(cw.getClassName());
    }

    @Override
    public boolean isA(String className) {
        return ConfigCache.getValues("service_naming_by_first_method").length > 0;
    }

}
