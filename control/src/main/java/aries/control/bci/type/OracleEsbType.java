package aries.control.bci.type;

import aries.base.profile.ProfileOSB;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmOracleEsb;

public class OracleEsbType extends SuperType {
    public static final IType TYPE = new OracleEsbType();

    private OracleEsbType() {
        super(OracleEsbType.class, ProfileOSB.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), this).newInstance(AsmOracleEsb.class);
    }

    @Override
    public String start() {
        return ProfileOSB.METHOD_NAME_START;
    }

    @Override
    public String startDescriptor() {
        return ProfileOSB.METHOD_NAME_START_SIGNATURE;
    }

    @Override
    public String end() {
        return ProfileOSB.METHOD_NAME_END;
    }

    @Override
    public String endDescriptor() {
        return ProfileOSB.METHOD_NAME_END_SIGNATURE;
    }
}
