/*
 * Single instance of a patch type bound to ProfileService. Its start hook is setClientIpByReturn,
 * which takes a String, an Object and an int and returns void. create builds an AsmCaptureReturn
 * patch through a Builder given this type's id and the type itself.
 */
package aries.control.bci.type;

import aries.base.profile.ProfileService;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmCaptureReturn;

public class ClientIpReturnType extends SuperType {
    public static final IType TYPE = new ClientIpReturnType();

    private ClientIpReturnType() {
        super(ClientIpReturnType.class, ProfileService.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), this).newInstance(AsmCaptureReturn.class);
    }

    @Override
    public String start() {
        return "setClientIpByReturn";
    }

    @Override
    public String startDescriptor() {
        return "(Ljava/lang/String;Ljava/lang/Object;I)V";
    }



}
