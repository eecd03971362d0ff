package aries.org.objectweb.asm.extend;

import aries.base.AsmApi;
import aries.org.objectweb.asm.ClassVisitor;

/**
 * Makes the servlet request interface (javax/jakarta.servlet.http.HttpServletRequest) extend aries.base.HttpServletRequest,
 * so that the agent calls every request object through it. Run over the class already read into the wrapper:
 * only the list of interfaces changes.
 */
public class HttpServletRequestVisitor extends ClassVisitor {

    private final ClassWrapper target;

    private final String agentInterface;

    public HttpServletRequestVisitor(ClassWrapper target) {
        this(target, "aries/base/HttpServletRequest");
    }

    HttpServletRequestVisitor(ClassWrapper target, String agentInterface) {
        super(AsmApi.VERSION);
        this.target = target;
        this.agentInterface = agentInterface;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        if (!target.interfaces.contains(agentInterface)) {
            target.interfaces.add(agentInterface);
        }
    }
}
