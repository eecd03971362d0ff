/*
 * Singleton type bound to ServiceNaming that names the appendNaming hook. Its patch comes from
 * AsmCaptureString, and create() passes false to the Builder.
 */
package aries.control.bci.type;

import aries.base.profile.ServiceNaming;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmCaptureString;

public class ServiceAppendNaming extends SuperType {
    public static final IType TYPE = new ServiceAppendNaming();

    private ServiceAppendNaming() {
        super(ServiceAppendNaming.class, ServiceNaming.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), false, this).newInstance(AsmCaptureString.class);
    }

    @Override
    public String start() {
        return "appendNaming";
    }

    @Override
    public String startDescriptor() {
        // Takes an int and a String. ServiceAppendNamingParameter and ServiceAppendNamingReturn
        // use the same hook name, so only this descriptor tells the three apart.
        return "(ILjava/lang/String;)V";
    }
}
