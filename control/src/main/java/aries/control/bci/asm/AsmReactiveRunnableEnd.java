/*
 * Instruments only methods named processReady that pass AsmUtility.checkTarget. Each return is
 * preceded by the builder's start call, and the body is wrapped in a Throwable handler that passes
 * the caught exception to the builder's end call. No local is declared here, so neither call
 * receives a stat value.
 */
package aries.control.bci.asm;

import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.MethodNode;

public class AsmReactiveRunnableEnd implements Patch {

    private final Builder builder;

    public AsmReactiveRunnableEnd(Builder builder) {
        this.builder = builder;
    }

    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw) {
        if (!AsmUtility.checkTarget(mw.mn)) {
            return false;
        }
        return patch(mw.mn);
    }

    private boolean patch(MethodNode method) {
        if (!method.name.equals("processReady")) {
            return false;
        }

        // The instructions come from InstructionCreator.createInvokeStaticStart and are inserted
        // ahead of every return point found in the list, with nothing pushed before them.
        InstructionCreator.insertBeforeAllReturnInstrument(method.instructions, () -> {
            InsnList insnList = new InsnList();
            insnList.add(InstructionCreator.createInvokeStaticStart(builder));
            return insnList;
        });

        // The exception-handler and return-address locals are named from builder.getId(). The
        // handler code loads only the caught exception before the end call.
        InstructionCreator.wrapTryCatchThrowableAndPropagate(method,
                InstructionCreator.getLVNameExceptionHandler(builder.getId()),
                InstructionCreator.getLVNameJsrReturnAddress(builder.getId()),
                exception -> {
                    InsnList insnList = new InsnList();
                    insnList.add(AsmUtility.createALOAD(exception.index));
                    insnList.add(InstructionCreator.createInvokeStaticEnd(builder));
                    return insnList;
                });

        return true;
    }

}
