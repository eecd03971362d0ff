package aries.control.bci.type;

import aries.base.profile.ReactiveWrapper;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmCallableWrapper;

public class ReactiveCallableWrapType extends SuperType {
    public static final IType TYPE = new ReactiveCallableWrapType();

    private ReactiveCallableWrapType() {
        super(ReactiveCallableWrapType.class, ReactiveWrapper.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), true, this).newInstance(AsmCallableWrapper.class);
    }

    @Override
    public String end() {
        return "wrap";
    }

    @Override
    public String endDescriptor() {
        return "(Ljava/util/concurrent/Callable;Ljava/lang/Object;)Ljava/util/concurrent/Callable;";
    }
}
