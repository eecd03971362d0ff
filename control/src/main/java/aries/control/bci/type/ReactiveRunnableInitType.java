package aries.control.bci.type;

import aries.base.profile.ReactiveRunnable;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmReactiveRunnableInit;

public class ReactiveRunnableInitType extends SuperType {
    public static final IType TYPE = new ReactiveRunnableInitType();

    private ReactiveRunnableInitType() {
        super(ReactiveRunnableInitType.class, ReactiveRunnable.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), true, this).newInstance(AsmReactiveRunnableInit.class);
    }

    @Override
    public String start() {
        return ReactiveRunnable.CONSTRUCTOR_METHOD;
    }

    @Override
    public String startDescriptor() {
        return ReactiveRunnable.CONSTRUCTOR_METHOD_SIGNATURE;
    }
}
