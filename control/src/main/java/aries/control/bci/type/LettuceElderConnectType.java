package aries.control.bci.type;

import aries.base.profile.ProfileLettuceElder;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmBeforeWithParameter;

public class LettuceElderConnectType extends SuperType {
    public static final IType TYPE = new LettuceElderConnectType();

    private LettuceElderConnectType() {
        super(LettuceElderConnectType.class, ProfileLettuceElder.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), true, this).newInstance(AsmBeforeWithParameter.class);
    }

    @Override
    public String start() {
        return ProfileLettuceElder.CAPTURE_METHOD;
    }

    @Override
    public String startDescriptor() {
        return ProfileLettuceElder.CAPTURE_SIGNATURE;
    }
}
