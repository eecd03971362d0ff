package aries.control.bci.type;

import aries.base.profile.JvmExecutorService;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmAbstractExecutorService;

public class JvmAbstractExecutorServiceType extends SuperType {
    public static final IType TYPE = new JvmAbstractExecutorServiceType();

    private JvmAbstractExecutorServiceType() {
        super(JvmAbstractExecutorServiceType.class, JvmExecutorService.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), this).newInstance(AsmAbstractExecutorService.class);
    }

    @Override
    public String start() {
        return "submit";
    }

    @Override
    public String startDescriptor() {
        return "(Ljava/lang/Object;)V";
    }
}
