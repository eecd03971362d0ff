package aries.org.objectweb.asm.extend;

import aries.base.AsmApi;
import aries.org.objectweb.asm.ClassVisitor;

/**
 * Makes the servlet request interface (javax/jakarta.servlet.http.HttpServletRequest) extend aries.base.HttpServletRequest,
 * so that the agent calls every request object through it. Run over the class already read into the wrapper:
 * only the list of interfaces changes.
 */
public class HttpServletRequestVisitor extends ClassVisitor {

    private static final String AGENT_INTERFACE = "aries/base/HttpServletRequest";

    private final ClassWrapper target;

    public HttpServletRequestVisitor(ClassWrapper target) {
        super(AsmApi.VERSION);
        this.target = target;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        if (!target.interfaces.contains(AGENT_INTERFACE)) {
            target.interfaces.add(AGENT_INTERFACE);
        }
    }
}
