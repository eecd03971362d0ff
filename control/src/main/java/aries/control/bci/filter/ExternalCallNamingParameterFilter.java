/*
 * Matches every class, whatever its name, whenever profile_externalcall_name_param lists at least
 * one value; the setting is read on each call.
 */
package aries.control.bci.filter;

import aries.base.config.ConfigCache;
import aries.control.IFilter;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class ExternalCallNamingParameterFilter extends AbstractFilter implements IFilter {

    @Override
    public boolean isA(ClassWrapper cw) {
        return this.isA(cw.getClassName());
    }

    @Override
    public boolean isA(String className) {
        return ConfigCache.getValues("profile_externalcall_name_param").length > 0;
    }

}
