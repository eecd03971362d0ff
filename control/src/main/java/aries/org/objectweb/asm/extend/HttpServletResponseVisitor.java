package aries.org.objectweb.asm.extend;

/**
 * Makes the servlet response interface (javax/jakarta.servlet.http.HttpServletResponse) extend aries.base.HttpServletResponse,
 * as HttpServletRequestVisitor does for the request.
 */
public class HttpServletResponseVisitor extends HttpServletRequestVisitor {

    public HttpServletResponseVisitor(ClassWrapper target) {
        super(target, "aries/base/HttpServletResponse");
    }
}
