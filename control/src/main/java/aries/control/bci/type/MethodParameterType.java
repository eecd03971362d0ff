package aries.control.bci.type;

import aries.base.profile.ProfileMethod;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmCaptureArgs;

public class MethodParameterType extends SuperType {
    public static final IType INSTANCE = new MethodParameterType();

    private MethodParameterType() {
        super(MethodParameterType.class, ProfileMethod.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), false, this).newInstance(AsmCaptureArgs.class);
    }

    @Override
    public String start() {
        return ProfileMethod.CAPTURE_BY_PARAMETER;
    }

    @Override
    public String startDescriptor() {
        return ProfileMethod.CAPTURE_BY_PARAMETER_SIGNATURE;
    }
}
