/*
 * Single instance of a patch type bound to ProfileService, with paired hooks. start takes int,
 * String, Object and Object and returns an Object. end takes an Object and a Throwable and returns
 * void. create also hands the string "reject" to the Builder, along with the id, true and the
 * type, and builds an AsmHttpServiceProfile.
 */
package aries.control.bci.type;

import aries.base.profile.ProfileService;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmHttpServiceProfile;

public class HttpServiceType extends SuperType {
    public static final IType TYPE = new HttpServiceType();

    private HttpServiceType() {
        super(HttpServiceType.class, ProfileService.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), "reject", true, this).newInstance(AsmHttpServiceProfile.class);
    }

    @Override
    public String start() {
        return "start";
    }

    @Override
    public String startDescriptor() {
        return "(ILjava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";
    }

    @Override
    public String end() {
        return "end";
    }

    @Override
    public String endDescriptor() {
        return "(Ljava/lang/Object;Ljava/lang/Throwable;)V";
    }
}
