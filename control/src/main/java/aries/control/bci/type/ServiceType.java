/*
 * Singleton type bound to ProfileService whose patch comes from AsmServiceProfile. It names a
 * start hook and an end hook with their JVM descriptors, and it answers true to
 * captureReturnValue.
 */
package aries.control.bci.type;

import aries.base.profile.ProfileService;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmServiceProfile;

public class ServiceType extends SuperType {
    public static final IType TYPE = new ServiceType();

    private ServiceType() {
        super(ServiceType.class, ProfileService.class);
    }

    @Override
    public Patch create() {
        // The only Builder here given both a String ("reject") and a boolean, in addition to the
        // id and this type.
        return new Builder(getId(), "reject", false, this).newInstance(AsmServiceProfile.class);
    }

    @Override
    public String start() {
        return "start";
    }

    @Override
    public String startDescriptor() {
        // Takes an int, a String, an int, a String and an aries.base.Parameter, and returns an
        // Object.
        return "(ILjava/lang/String;ILjava/lang/String;Laries/base/Parameter;)Ljava/lang/Object;";
    }

    @Override
    public String end() {
        return "end";
    }

    @Override
    public String endDescriptor() {
        // Takes two Objects, then a Throwable; returns nothing.
        return "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V";
    }

    /**
     * Always true for this type.
     */
    public boolean captureReturnValue() {
        return true;
    }
}
