/*
 * Wraps a method body in a handler, built by wrapTryCatchThrowableAndPropagate, that catches a
 * Throwable and hands it to the static method named by className and methodName. Methods that
 * checkTargetWithInner rejects are skipped without change.
 */
package aries.control.bci.asm;

import aries.base.bci.InstructionCreator;
import aries.control.bci.Patch;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.LocalVariableNode;
import aries.org.objectweb.asm.tree.MethodNode;

public class AsmException implements Patch {

    /**
     * Descriptor of the handler method: one Throwable argument and a void return, so the call
     * leaves nothing on the stack.
     */
    private static final String signature = "(Ljava/lang/Throwable;)V";
    private final String id;
    private String className;
    private String methodName;


    public AsmException(String id, String className, String methodName) {
        this.id = id;
        this.className = className;
        this.methodName = methodName;
    }


    public void patch2(MethodNode method) {
        if (AsmUtility.checkTargetWithInner(method)) {
            // The id goes into the names of the exception local and the return-address local that
            // the handler uses.
            InstructionCreator.wrapTryCatchThrowableAndPropagate(method,
                    InstructionCreator.getLVNameExceptionHandler(id),
                    InstructionCreator.getLVNameJsrReturnAddress(id),
                    this::makeExitBlock);
        }
    }

    public void patch(MethodNode method) {
        if (AsmUtility.checkTargetWithInner(method)) {
            InstructionCreator.wrapTryCatchThrowableAndPropagate(method,
                    InstructionCreator.getLVNameExceptionHandler(id),
                    InstructionCreator.getLVNameJsrReturnAddress(id),
                    this::makeExitBlock);
        }
    }

    // passes the caught exception to the configured static handler
    private InsnList makeExitBlock(LocalVariableNode exception) {
        // Loading the caught exception and invoking className.methodName with it consumes exactly
        // the one stack value that the signature declares.
        InsnList result = new InsnList();
        result.add(AsmUtility.createALOAD(exception));
        result.add(AsmUtility.createINVOKESTATIC(className, methodName, signature));
        return result;
    }

    public static void turnOff() {
    }
}
