package aries.control.bci.filter;

import aries.base.config.ConfigCache;
import aries.control.IFilter;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.util.StringSet;

/**
 * Classes named in non_public_class or non_public_member, and the members named in non_public_member.
 */
public class PublicFilter extends AbstractFilter implements IFilter {

    @Override
    public boolean isA(ClassWrapper cw) {
        return this.isA(cw.getClassName());
    }

    @Override
    public boolean isA(String className) {
        return className != null && ConfigCache.getNonPublic().get(className.hashCode()) != null;
    }

    public boolean isA(ClassWrapper cw, String memberName) {
        StringSet members = (StringSet) ConfigCache.getNonPublic().get(cw.getClassName().hashCode());
        return members != null && members.contains(memberName);
    }
}
