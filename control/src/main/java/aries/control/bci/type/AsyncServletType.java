/*
 * Single instance of a patch type whose hook class is named by the string
 * aries.base.profile.AsyncServlet. Its start hook is dispatch, taking int, String, Object and
 * String and returning void. create builds an AsmAsyncServletContext through a Builder given this
 * type's id, true and the type.
 */
package aries.control.bci.type;

import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmAsyncServletContext;

public class AsyncServletType extends SuperType {
    public static final IType TYPE = new AsyncServletType();

    private AsyncServletType() {
        super(AsyncServletType.class, "aries.base.profile.AsyncServlet");
    }

    @Override
    public Patch create() {
        return new Builder(getId(), true, this).newInstance(AsmAsyncServletContext.class);
    }

    @Override
    public String start() {
        return "dispatch";
    }

    @Override
    public String startDescriptor() {
        return "(ILjava/lang/String;Ljava/lang/Object;Ljava/lang/String;)V";
    }
}
