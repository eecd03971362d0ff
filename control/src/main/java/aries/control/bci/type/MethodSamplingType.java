package aries.control.bci.type;

import aries.base.profile.ProfileMethodSampling;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmMethodProfile;

public class MethodSamplingType extends SuperType {
    public static final IType TYPE = new MethodSamplingType();

    private MethodSamplingType() {
        super(MethodSamplingType.class, ProfileMethodSampling.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), this).newInstance(AsmMethodProfile.class);
    }

    @Override
    public String start() {
        return ProfileMethodSampling.START_METHOD;
    }

    @Override
    public String startDescriptor() {
        return ProfileMethodSampling.START_SIGNATURE_NOARG_METHOD;
    }

    @Override
    public String end() {
        return ProfileMethodSampling.END_METHOD;
    }

    @Override
    public String endDescriptor() {
        return ProfileMethodSampling.END_SIGNATURE_NORETURN;
    }

    @Override
    public String endReturnDescriptor() {
        return ProfileMethodSampling.END_SIGNATURE_NORETURN_NOTHROW;
    }
}
