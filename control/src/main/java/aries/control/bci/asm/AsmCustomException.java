/*
 * Wraps a method in a Throwable try/catch through
 * InstructionCreator.wrapTryCatchThrowableAndPropagate. makeExitBlock supplies the handler code,
 * which hands the caught exception to the builder's end method. Methods rejected by
 * checkTargetWithInner are skipped. The handler's exception local and jsr return-address local get
 * names derived from the builder id, so patches from different builders use distinct names.
 */
package aries.control.bci.asm;

import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.LocalVariableNode;
import aries.org.objectweb.asm.tree.MethodNode;

public class AsmCustomException implements Patch {

    private final Builder builder;

    public AsmCustomException(Builder builder) {
        this.builder = builder;
    }

    public void patch2(MethodNode method) {
        if (!AsmUtility.checkTargetWithInner(method)) return;
        InstructionCreator.wrapTryCatchThrowableAndPropagate(
                method,
                InstructionCreator.getLVNameExceptionHandler(builder.getId()),
                InstructionCreator.getLVNameJsrReturnAddress(builder.getId()),
                this::makeExitBlock);
    }

    public void patch(MethodNode method) {
        if (!AsmUtility.checkTargetWithInner(method)) return;
        InstructionCreator.wrapTryCatchThrowableAndPropagate(
                method,
                InstructionCreator.getLVNameExceptionHandler(builder.getId()),
                InstructionCreator.getLVNameJsrReturnAddress(builder.getId()),
                this::makeExitBlock);
    }

    private InsnList makeExitBlock(LocalVariableNode exception) {
        InsnList result = new InsnList();
        // hand the caught exception to the end hook
        result.add(AsmUtility.createALOAD(exception));
        // This calls the end method by owner, name and descriptor taken from builder.type rather
        // than through InstructionCreator's hook helpers. The descriptor has to match the single
        // exception reference pushed above.
        result.add(AsmUtility.createINVOKESTATIC(builder.type.getClassName(), builder.type.end(), builder.type.endDescriptor()));
        return result;
    }

    public static void turnOff() {

    }
}
