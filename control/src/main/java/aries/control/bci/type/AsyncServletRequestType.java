/*
 * Single instance of a patch type whose hook class is named by the string
 * aries.base.profile.AsyncServlet. Its start hook is startAsync, taking one Object and returning
 * void. create builds an AsmAsyncServletRequest through a Builder given this type's id, true and
 * the type itself.
 */
package aries.control.bci.type;

import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmAsyncServletRequest;

public class AsyncServletRequestType extends SuperType {
    public static final IType TYPE = new AsyncServletRequestType();

    private AsyncServletRequestType() {
        super(AsyncServletRequestType.class, "aries.base.profile.AsyncServlet");
    }

    @Override
    public Patch create() {
        return new Builder(getId(), true, this).newInstance(AsmAsyncServletRequest.class);
    }

    @Override
    public String start() {
        return "startAsync";
    }

    @Override
    public String startDescriptor() {
        return "(Ljava/lang/Object;)V";
    }
}
