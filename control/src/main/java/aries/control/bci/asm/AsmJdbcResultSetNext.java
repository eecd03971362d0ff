/*
 * Patches a no-argument boolean next method so that, when the class passes the pointcut check,
 * instructions built by InstructionCreator.resultSetNext are handed to
 * insertBeforeAllReturnInstrument. The builder supplies both the call details and the target used
 * to ensure a field on the class.
 */
package aries.control.bci.asm;

import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;

public class AsmJdbcResultSetNext implements Patch {

    private final Builder builder;

    public AsmJdbcResultSetNext(Builder builder) {
        this.builder = builder;
    }


    /**
     * @param cw should be not null
     * @param mw should be not null
     * @return if true done patch
     */
    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw) {
        // Both tests must pass: the exact descriptor next()Z and the pointcut validation. Any
        // other method is left untouched and reports false.
        if ("next()Z".equals(mw.getFullDescriptor()) && PointCutValidator.validation(cw, mw, true)) {
            return patch0(cw, mw);
        }
        return false;
    }

    private boolean patch0(ClassWrapper cw, MethodWrapper mw) {
        // The lambda defers building the instructions, including the ensureField call for
        // builder.getTarget(), to insertBeforeAllReturnInstrument.
        InstructionCreator.insertBeforeAllReturnInstrument(mw.mn.instructions, () ->
                InstructionCreator.resultSetNext(builder, cw, AsmUtility.ensureField(cw, builder.getTarget())));
        return true;
    }

}
