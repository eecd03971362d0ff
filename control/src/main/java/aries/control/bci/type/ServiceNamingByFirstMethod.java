/*
 * Singleton type bound to ServiceNaming that names the naming hook. Its patch comes from
 * AsmServiceNamingByFirstMethod, and create() passes false to the Builder.
 */
package aries.control.bci.type;

import aries.base.profile.ServiceNaming;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmServiceNamingByFirstMethod;

public class ServiceNamingByFirstMethod extends SuperType {
    public static final IType TYPE = new ServiceNamingByFirstMethod();

    private ServiceNamingByFirstMethod() {
        super(ServiceNamingByFirstMethod.class, ServiceNaming.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), false, this).newInstance(AsmServiceNamingByFirstMethod.class);
    }

    @Override
    public String start() {
        return "naming";
    }

    @Override
    public String startDescriptor() {
        // Takes an int and a String. ServiceNamingReturn uses the same hook name with a different
        // descriptor.
        return "(ILjava/lang/String;)V";
    }
}
