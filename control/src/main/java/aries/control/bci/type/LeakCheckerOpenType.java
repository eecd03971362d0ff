package aries.control.bci.type;

import aries.base.profile.ProfileService;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmLeakChecker;

public class LeakCheckerOpenType extends SuperType {
    public static final IType TYPE = new LeakCheckerOpenType();

    private LeakCheckerOpenType() {
        super(LeakCheckerOpenType.class, ProfileService.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), this).newInstance(AsmLeakChecker.class);
    }

    @Override
    public String start() {
        return ProfileService.LEAK_CHECKER_OPEN;
    }

    @Override
    public String startDescriptor() {
        return ProfileService.LEAK_CHECKER_OPEN_SIGNATURE;
    }
}
