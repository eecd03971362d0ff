/*
 * Singleton type bound to ProfileSap whose patch comes from AsmSap in the bci.async package. It
 * names a start hook taking a String and an end hook taking nothing.
 */
package aries.control.bci.type;

import aries.base.profile.ProfileSap;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.async.AsmSap;

public class SapType extends SuperType {
    public static final IType TYPE = new SapType();

    private SapType() {
        super(SapType.class, ProfileSap.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), this).newInstance(AsmSap.class);
    }

    @Override
    public String start() {
        return "start";
    }

    @Override
    public String startDescriptor() {
        // Takes one String; returns nothing.
        return "(Ljava/lang/String;)V";
    }

    @Override
    public String end() {
        return "end";
    }

    @Override
    public String endDescriptor() {
        // No parameters, no return value.
        return "()V";
    }
}
