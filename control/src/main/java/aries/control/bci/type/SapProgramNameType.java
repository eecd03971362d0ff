/*
 * Singleton type bound to ProfileSap that names the programName hook. Its patch comes from
 * AsmSapProgramName, drawn from the bci.async package rather than bci.asm.
 */
package aries.control.bci.type;

import aries.base.profile.ProfileSap;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.async.AsmSapProgramName;

public class SapProgramNameType extends SuperType {
    public static final IType TYPE = new SapProgramNameType();

    private SapProgramNameType() {
        super(SapProgramNameType.class, ProfileSap.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), this).newInstance(AsmSapProgramName.class);
    }

    @Override
    public String start() {
        return "programName";
    }

    @Override
    public String startDescriptor() {
        // Takes no arguments and returns a String.
        return "()Ljava/lang/String;";
    }
}
