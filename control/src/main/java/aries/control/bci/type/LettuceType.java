package aries.control.bci.type;

import aries.base.profile.ProfileMeasure;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmProfileWithParameter;

public class LettuceType extends SuperType {
    public static final IType TYPE = new LettuceType();

    private LettuceType() {
        super(LettuceType.class, ProfileMeasure.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), true, this).newInstance(AsmProfileWithParameter.class);
    }

    @Override
    public String start() {
        return ProfileMeasure.START_METHOD;
    }

    @Override
    public String startDescriptor() {
        return ProfileMeasure.START_SIGNATURE;
    }

    @Override
    public String end() {
        return ProfileMeasure.END_METHOD;
    }

    @Override
    public String endDescriptor() {
        return ProfileMeasure.END_METHOD_SIGNATURE;
    }
}
