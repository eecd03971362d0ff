/*
 * Single instance of a patch type bound to ProfileHttpServletResponse. Its start hook is
 * setStatus, which takes an int and returns void. create builds an AsmHttpServletResponse through
 * a Builder given only the type. HttpServletResponseType differs from it only in the hook name.
 */
package aries.control.bci.type;

import aries.base.profile.ProfileHttpServletResponse;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmHttpServletResponse;

public class HttpServletResponseStatusType extends SuperType {
    public static final IType TYPE = new HttpServletResponseStatusType();

    private HttpServletResponseStatusType() {
        super(HttpServletResponseStatusType.class, ProfileHttpServletResponse.class);
    }

    @Override
    public Patch create() {
        return new Builder(this).newInstance(AsmHttpServletResponse.class);
    }

    @Override
    public String start() {
        return "setStatus";
    }

    @Override
    public String startDescriptor() {
        return "(I)V";
    }
}
