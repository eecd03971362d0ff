package aries.control.bci.filter;

import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;

/**
 * Client stubs of remote objects (dynamic proxies and RemoteStub subclasses implementing a remote interface),
 * whose remote methods send the GUID; setGuid itself, constructors and the Object methods are left alone.
 */
public class RmiSendGuidFilter extends AbstractRmiFilter {

    @Override
    public boolean isA(ClassWrapper cw) {
        return isStub(cw) && isRmi(cw);
    }

    @Override
    public boolean ignore(MethodWrapper mw) {
        String name = mw.mn.name;
        return name.startsWith("<") || "setGuid".equals(name) || "equals".equals(name)
                || "hashCode".equals(name) || "toString".equals(name);
    }

    static boolean isStub(ClassWrapper cw) {
        return "java.lang.reflect.Proxy".equals(cw.getSuperClassName())
                || "java.rmi.server.RemoteStub".equals(cw.getSuperClassName());
    }
}
