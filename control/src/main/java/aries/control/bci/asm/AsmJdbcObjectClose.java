/*
 * Inserts code built by InstructionCreator.objectClose at the head of a close()V method that
 * passes PointCutValidator. The code uses the field that ensureField obtains for the builder's
 * target.
 */
package aries.control.bci.asm;

import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;

public class AsmJdbcObjectClose implements Patch {

    private final Builder builder;

    public AsmJdbcObjectClose(Builder builder) {
        this.builder = builder;
    }

    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw) {
        // Both the exact name-and-descriptor match and the pointcut check must pass. Anything else
        // returns false and leaves the method unchanged.
        if ("close()V".equals(mw.getFullDescriptor())) {
            if(PointCutValidator.validation(cw, mw, true)) {
                return patch0(cw, mw);
            }
        }
        return false;
    }

    private boolean patch0(ClassWrapper cw, MethodWrapper mw) {
        InstructionCreator.insertBefore(mw.mn.instructions, InstructionCreator.objectClose(
                                        builder, cw, AsmUtility.ensureField(cw, builder.getTarget())));
        return true;
    }

}
