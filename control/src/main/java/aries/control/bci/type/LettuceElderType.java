package aries.control.bci.type;

import aries.base.profile.ProfileLettuceElder;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmProfileWithParameter;

public class LettuceElderType extends SuperType {
    public static final IType TYPE = new LettuceElderType();

    private LettuceElderType() {
        super(LettuceElderType.class, ProfileLettuceElder.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), true, this).newInstance(AsmProfileWithParameter.class);
    }

    @Override
    public String start() {
        return ProfileLettuceElder.START_METHOD;
    }

    @Override
    public String startDescriptor() {
        return ProfileLettuceElder.START_SIGNATURE;
    }

    @Override
    public String end() {
        return ProfileLettuceElder.END_METHOD;
    }

    @Override
    public String endDescriptor() {
        return ProfileLettuceElder.END_METHOD_SIGNATURE;
    }
}
