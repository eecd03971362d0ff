package aries.control.bci.type;

import aries.base.profile.ProfileThread;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.async.AsmThreadInterface;

public class ProfileThreadInterfaceType extends SuperType {
    public static final IType TYPE = new ProfileThreadInterfaceType();

    private ProfileThreadInterfaceType() {
        super(ProfileThreadInterfaceType.class, ProfileThread.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), this).newInstance(AsmThreadInterface.class);
    }

    @Override
    public String start() {
        return ProfileThread.CONSTRUCTOR_METHOD;
    }

    @Override
    public String startDescriptor() {
        return ProfileThread.CONSTRUCTOR_METHOD_SIGNATURE;
    }
}
