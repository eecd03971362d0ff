/*
 * Singleton type with the same builder call, patch class and start and end hooks as
 * SpringBatchJobType. It differs only in binding to the profile class
 * aries.base.profile.SpringBatchStep, which SpringBatchStepInitType also names.
 */
package aries.control.bci.type;

import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmProfileWithParameter;

public class SpringBatchStepType extends SuperType {

    public static final IType TYPE = new SpringBatchStepType();

    private SpringBatchStepType() {
        super(SpringBatchStepType.class, "aries.base.profile.SpringBatchStep");
    }

    @Override
    public Patch create() {
        return new Builder(getId(), true, this).newInstance(AsmProfileWithParameter.class);
    }

    @Override
    public String start() {
        return "start";
    }

    @Override
    public String startDescriptor() {
        // The start hook takes an int, a String and a Parameter and returns an Object; the end
        // hook below takes an Object and a Throwable and returns void.
        return "(ILjava/lang/String;Laries/base/Parameter;)Ljava/lang/Object;";
    }

    @Override
    public String end() {
        return "end";
    }

    @Override
    public String endDescriptor() {
        return "(Ljava/lang/Object;Ljava/lang/Throwable;)V";
    }

}
