package aries.control.bci.type;

import aries.base.profile.ProfileThread;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.async.AsmThreadInterfaceInvoke;

public class ProfileThreadInterfaceInvokeType extends SuperType {
    public static final IType TYPE = new ProfileThreadInterfaceInvokeType();

    private ProfileThreadInterfaceInvokeType() {
        super(ProfileThreadInterfaceInvokeType.class, ProfileThread.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), this).newInstance(AsmThreadInterfaceInvoke.class);
    }

    @Override
    public String start() {
        return ProfileThread.INVOKE_START_METHOD;
    }

    @Override
    public String startDescriptor() {
        return ProfileThread.INVOKE_START_METHOD_SIGNATURE;
    }

    @Override
    public String end() {
        return ProfileThread.INVOKE_END_METHOD;
    }

    @Override
    public String endDescriptor() {
        return ProfileThread.INVOKE_END_METHOD_SIGNATURE;
    }
}
