package aries.control.bci.type;

import aries.base.profile.JvmExecutorService;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmThreadPoolExecutor;

public class JvmThreadPoolExecutorType extends SuperType {
    public static final IType TYPE = new JvmThreadPoolExecutorType();

    private JvmThreadPoolExecutorType() {
        super(JvmThreadPoolExecutorType.class, JvmExecutorService.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), this).newInstance(AsmThreadPoolExecutor.class);
    }

    @Override
    public String start() {
        return "execute";
    }

    @Override
    public String startDescriptor() {
        return "(ILjava/lang/String;Ljava/lang/Object;)V";
    }

    @Override
    public String end() {
        return "wrap";
    }

    @Override
    public String endDescriptor() {
        return "(Ljava/lang/Runnable;)Ljava/lang/Runnable;";
    }
}
