/*
 * Singleton type bound to ProfileService that names the setGuidByParameter hook. Its patch comes
 * from AsmCaptureArgs, and create() passes false to the Builder.
 */
package aries.control.bci.type;

import aries.base.profile.ProfileService;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmCaptureArgs;

public class ServiceGuidParameter extends SuperType {
    public static final IType TYPE = new ServiceGuidParameter();

    private ServiceGuidParameter() {
        super(ServiceGuidParameter.class, ProfileService.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), false, this).newInstance(AsmCaptureArgs.class);
    }

    @Override
    public String start() {
        return "setGuidByParameter";
    }

    @Override
    public String startDescriptor() {
        // Takes an int, a String and an aries.base.Parameter; returns nothing.
        return "(ILjava/lang/String;Laries/base/Parameter;)V";
    }
}
