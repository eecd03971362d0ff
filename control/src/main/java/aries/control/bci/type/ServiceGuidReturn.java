/*
 * Singleton type bound to ProfileService that names the setGuidByReturn hook. Its patch comes from
 * AsmCaptureReturn, and create() passes false to the Builder.
 */
package aries.control.bci.type;

import aries.base.profile.ProfileService;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmCaptureReturn;

public class ServiceGuidReturn extends SuperType {
    public static final IType TYPE = new ServiceGuidReturn();

    private ServiceGuidReturn() {
        super(ServiceGuidReturn.class, ProfileService.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), false, this).newInstance(AsmCaptureReturn.class);
    }

    @Override
    public String start() {
        return "setGuidByReturn";
    }

    @Override
    public String startDescriptor() {
        // Takes a String, an Object and an int; returns nothing.
        return "(Ljava/lang/String;Ljava/lang/Object;I)V";
    }
}
