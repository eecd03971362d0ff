package aries.control.bci.filter;

import aries.base.config.ConfigCache;
import aries.org.objectweb.asm.extend.ClassWrapper;

/**
 * Remote interfaces (extending java.rmi.Remote), which get the abstract setGuid method.
 */
public class RmiAddAbstractSetGuidMethodFilter extends AbstractRmiFilter {

    @Override
    public boolean isA(ClassWrapper cw) {
        return cw.isInterface() && isRmi(cw);
    }

    /**
     * Whether a remote interface is known only from its bytes: any class may be one while RMI is traced.
     */
    @Override
    public boolean isA(String className) {
        return ConfigCache.getBoolean("trace_rmi");
    }
}
