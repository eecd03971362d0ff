/*
 * Singleton type bound to ServiceNaming that names the appendNaming hook with the descriptor used
 * for return capture. Its patch comes from AsmCaptureReturn, and create() passes false to the
 * Builder.
 */
package aries.control.bci.type;

import aries.base.profile.ServiceNaming;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmCaptureReturn;

public class ServiceAppendNamingReturn extends SuperType {
    public static final IType TYPE = new ServiceAppendNamingReturn();

    private ServiceAppendNamingReturn() {
        super(ServiceAppendNamingReturn.class, ServiceNaming.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), false, this).newInstance(AsmCaptureReturn.class);
    }

    @Override
    public String start() {
        return "appendNaming";
    }

    @Override
    public String startDescriptor() {
        // Takes a String, an Object and an int; returns nothing.
        return "(Ljava/lang/String;Ljava/lang/Object;I)V";
    }
}
