package aries.control.bci.type;

import aries.base.profile.ProfileMethod;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmMethodProfile;

public class MethodType extends SuperType {
    public static final IType TYPE = new MethodType();

    private MethodType() {
        super(MethodType.class, ProfileMethod.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), this).newInstance(AsmMethodProfile.class);
    }

    @Override
    public String start() {
        return ProfileMethod.START_METHOD;
    }

    @Override
    public String startDescriptor() {
        return ProfileMethod.START_SIGNATURE_NOARG_METHOD;
    }

    @Override
    public String end() {
        return ProfileMethod.END_METHOD;
    }

    @Override
    public String endDescriptor() {
        return ProfileMethod.END_SIGNATURE_NORETURN;
    }

    @Override
    public String endReturnDescriptor() {
        return ProfileMethod.END_SIGNATURE_NORETURN_NOTHROW;
    }
}
