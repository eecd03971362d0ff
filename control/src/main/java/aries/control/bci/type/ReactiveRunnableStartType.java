package aries.control.bci.type;

import aries.base.profile.ReactiveRunnable;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmReactiveRunnableStart;

public class ReactiveRunnableStartType extends SuperType {
    public static final IType TYPE = new ReactiveRunnableStartType();

    private ReactiveRunnableStartType() {
        super(ReactiveRunnableStartType.class, ReactiveRunnable.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), true, this).newInstance(AsmReactiveRunnableStart.class);
    }

    @Override
    public String end() {
        return ReactiveRunnable.END_METHOD;
    }

    @Override
    public String endDescriptor() {
        return "()V";
    }
}
