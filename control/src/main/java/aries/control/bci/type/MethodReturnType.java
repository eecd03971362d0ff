package aries.control.bci.type;

import aries.base.profile.ProfileMethod;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmCaptureReturn;

public class MethodReturnType extends SuperType {
    public static final IType INSTANCE = new MethodReturnType();

    private MethodReturnType() {
        super(MethodReturnType.class, ProfileMethod.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), false, this).newInstance(AsmCaptureReturn.class);
    }

    @Override
    public String start() {
        return ProfileMethod.CAPTURE_BY_RETURN;
    }

    @Override
    public String startDescriptor() {
        return ProfileMethod.CAPTURE_BY_RETURN_SIGNATURE;
    }
}
