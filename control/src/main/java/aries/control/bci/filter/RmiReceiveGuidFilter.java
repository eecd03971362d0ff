package aries.control.bci.filter;

import aries.org.objectweb.asm.extend.ClassWrapper;

/**
 * Remote objects on the server side (classes implementing a remote interface, not the client stubs),
 * which get the setGuid method that receives the caller's GUID.
 */
public class RmiReceiveGuidFilter extends AbstractRmiFilter {

    @Override
    public boolean isA(ClassWrapper cw) {
        return !cw.isInterface() && !RmiSendGuidFilter.isStub(cw) && isRmi(cw);
    }
}
