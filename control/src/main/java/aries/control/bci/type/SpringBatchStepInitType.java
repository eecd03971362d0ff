/*
 * Singleton type whose AsmSpringBatchStepInit patch is built from Builder(this) alone, with no id
 * or flag passed. Its only hook is the method named constructor on the SpringBatchStep profile
 * class.
 */
package aries.control.bci.type;

import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmSpringBatchStepInit;

public class SpringBatchStepInitType extends SuperType {
    public static final IType TYPE = new SpringBatchStepInitType();

    private SpringBatchStepInitType() {
        super(SpringBatchStepInitType.class, "aries.base.profile.SpringBatchStep");
    }

    @Override
    public Patch create() {
        return new Builder(this).newInstance(AsmSpringBatchStepInit.class);
    }

    @Override
    public String start() {
        return "constructor";
    }

    @Override
    public String startDescriptor() {
        // Takes an int, a String and an Object, and returns void, so no result comes back from the
        // hook.
        return "(ILjava/lang/String;Ljava/lang/Object;)V";
    }
}
