package aries.control.bci.type;

import aries.base.profile.ProfileJdbc;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmProfileClose;

public class ProfileCloseType extends SuperType {
    public static final IType TYPE = new ProfileCloseType();

    private ProfileCloseType() {
        super(ProfileCloseType.class, ProfileJdbc.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), this).newInstance(AsmProfileClose.class);
    }

    @Override
    public String start() {
        return "close";
    }

    @Override
    public String startDescriptor() {
        return "()V";
    }
}
