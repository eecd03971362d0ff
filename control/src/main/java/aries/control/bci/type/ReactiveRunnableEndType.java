package aries.control.bci.type;

import aries.base.profile.ReactiveRunnable;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmReactiveRunnableEnd;

public class ReactiveRunnableEndType extends SuperType {
    public static final IType TYPE = new ReactiveRunnableEndType();

    private ReactiveRunnableEndType() {
        super(ReactiveRunnableEndType.class, ReactiveRunnable.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), true, this).newInstance(AsmReactiveRunnableEnd.class);
    }

    @Override
    public String start() {
        return ReactiveRunnable.END_METHOD;
    }

    @Override
    public String startDescriptor() {
        return "()V";
    }

    @Override
    public String end() {
        return ReactiveRunnable.END_METHOD;
    }

    @Override
    public String endDescriptor() {
        return "(Ljava/lang/Throwable;)V";
    }
}
