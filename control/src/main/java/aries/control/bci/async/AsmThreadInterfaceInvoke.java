/*
 * Instruments methods named run that pass AsmUtility.checkTarget with a trace local of type
 * Object. The builder's start method receives this, and its result is stored in that local. Each
 * normal return passes the local to the builder's end(Object). A thrown Throwable is caught, and
 * the local plus the exception go to end(Object, Throwable) before the exception is propagated.
 * The return hooks and the try/catch wrapper are set up before the start code is added, and the
 * local's scope labels are placed last.
 */
package aries.control.bci.async;

import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.org.objectweb.asm.Type;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.LabelNode;
import aries.org.objectweb.asm.tree.LocalVariableNode;
import aries.org.objectweb.asm.tree.MethodNode;

public class AsmThreadInterfaceInvoke implements Patch {

    private static final String RUN_METHOD = "run";
    private static final String END_SIGNATURE_NORETURN = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";
    private static final String END_SIGNATURE_NORETURN_NOTHROW = "(Ljava/lang/Object;)V";

    private final Builder builder;

    public AsmThreadInterfaceInvoke(Builder b) {
        super();
        this.builder = b;
    }

    /**
     * Local variable names embed the builder id, so the trace, handler and return-address locals
     * from different builders patching the same method get distinct names.
     */
    private String getLVNameTraceStat() {
        return "_c" + this.builder.getId() + "_";
    }

    private String getLVNameExceptionHandler() {
        return "_d" + this.builder.getId() + "_";
    }

    private String getLVNameJsrReturnAddress() {
        return "_f" + this.builder.getId() + "_";
    }

    public boolean patch(ClassWrapper cw, MethodWrapper mw) {
        if (RUN_METHOD.equals(mw.mn.name) && AsmUtility.checkTarget(mw.mn)) {
            return this.patch(mw.mn);
        }
        return false;
    }

    private boolean patch(MethodNode method) {

        LabelNode newStart = new LabelNode(), newEnd = new LabelNode();
        // The local is created with scope labels that are not yet in the instruction list; they
        // are placed at the bottom of this method.
        LocalVariableNode stat = AsmUtility.addNewLocalVariable(method, this.getLVNameTraceStat(),
                Type.getType(Object.class), newStart, newEnd);
        // The callback builds a new hook list for every return, because each inserted InsnList
        // gives up its nodes to the method.
        InstructionCreator.insertBeforeAllReturnInstrument(method.instructions, () -> {

            InsnList result = new InsnList();
            result.add(AsmUtility.createALOAD(stat.index));
            result.add(AsmUtility.createINVOKESTATIC(this.builder.type.getClassName(),
                    this.builder.type.end(),
                    END_SIGNATURE_NORETURN_NOTHROW));
            return result;
        });

        InstructionCreator.wrapTryCatchThrowableAndPropagate(method,
                this.getLVNameExceptionHandler(),
                this.getLVNameJsrReturnAddress(),
                exception -> {
                    InsnList result = new InsnList();
                    result.add(AsmUtility.createALOAD(stat.index));
                    result.add(AsmUtility.createALOAD(exception.index));
                    result.add(AsmUtility.createINVOKESTATIC(this.builder.type.getClassName(),
                            this.builder.type.end(),
                            END_SIGNATURE_NORETURN));
                    return result;
                });

        /* Add Start Code */
        InstructionCreator.insertBefore(method.instructions, new LabelNode());
        InstructionCreator.insertBefore(method.instructions, this.makeStartCode(stat)); // aload_0, invokestatic
        InstructionCreator.insertBefore(method.instructions, newStart);
        // Appending newEnd after all existing code lets the trace local's scope cover the whole
        // method body, including the handler code added above.
        method.instructions.add(newEnd);

        return true;
    }

    private InsnList makeStartCode(LocalVariableNode stat) {
        InsnList result = new InsnList();
        result.add(AsmUtility.createALOAD(0));
        result.add(AsmUtility.createINVOKESTATIC(this.builder.type.getClassName(),
                this.builder.type.start(),
                this.builder.type.startDescriptor()));
        // Storing the start result in the trace local lets every later end hook load it by
        // stat.index.
        result.add(AsmUtility.createASTORE(stat));

        return result;
    }
}
