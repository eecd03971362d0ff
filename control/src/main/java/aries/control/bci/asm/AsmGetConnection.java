/*
 * Traces methods that return java.sql.Connection. The start hook gets the first String argument,
 * or null when there is none, and its result goes into a stat local. Every normal return calls the
 * end hook with stat, and a catch block calls it with stat and the caught exception. Methods with
 * another return type, or rejected by checkTargetWithInner, are left untouched and return false.
 */
package aries.control.bci.asm;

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

public class AsmGetConnection implements Patch {

    private final Builder builder;

    public AsmGetConnection(Builder builder) {
        this.builder = builder;
    }

    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw) {
        return patch(mw.mn);
    }

    private boolean patch(MethodNode method) {
        Type returnType = Type.getReturnType(method.desc);
        // Checking the return type first skips every non-Connection method before any other check
        // runs.
        if (!"Ljava/sql/Connection;".equals(returnType.getDescriptor())) {
			return false;
		}
        if (!AsmUtility.checkTargetWithInner(method)) {
			return false;
		}
        Type[] type = Type.getArgumentTypes(method.desc);
        // k stays -1 when no argument is a String. Otherwise it is the first String's position,
        // shifted by one for instance methods. For example, an instance getConnection(String,
        // String) gives k = 1, and the same method declared static gives k = 0.
        int k = -1;
        for(int i = 0; i < type.length; i++) {
        	if ("Ljava/lang/String;".equals(type[i].getDescriptor())) {
				k = AsmUtility.isStatic(method) ? i : i+1;
				break;
			}
        }

        // create new label
        LabelNode newStart = new LabelNode();
        LabelNode newEnd = new LabelNode();

        // add LocalVariableNodes
        LocalVariableNode stat = AsmUtility.addNewLocalVariable(
                method, InstructionCreator.getLVNameTraceStat(builder.getId()), Type.getType(Object.class), newStart, newEnd);

        // wrap with try/catch if necessary
        InstructionCreator.wrapTryCatchThrowableAndPropagate(method,
                InstructionCreator.getLVNameExceptionHandler(builder.getId()),
                InstructionCreator.getJsrReturnAddress(builder.getId()),
                exception -> makeExitBlock(exception, stat));

        // add the executing code to update trace information into all return points
        InstructionCreator.insertBeforeAllReturnInstrument(method.instructions, () -> makeStopCode(stat));

        // add trace starting code
        InstructionCreator.insertBefore(method.instructions, makeStartCode(stat, k >= 0 ? AsmUtility.getArgumentIndex(method, k) : -1));
        // create new label
        InstructionCreator.insertBefore(method.instructions, newStart);
        method.instructions.add(newEnd);
        return true;
    }

    /**
     * @param stat: traced information
     * @param paramIndex: local index of the first String argument, or -1 to push null
     *
     * Calls the start hook and stores its result into stat.
     */
    private InsnList makeStartCode(LocalVariableNode stat, int paramIndex) {
        InsnList result = new InsnList();
        // With paramIndex -1 the first hook argument is null. Any other value is loaded as a
        // reference, so it must name a reference local.
        result.add(paramIndex != -1 ? AsmUtility.createALOAD(paramIndex) : AsmUtility.createACONST_NULL());
        //push null
        result.add(AsmUtility.createACONST_NULL());
        // invoke the start hook
        result.add(InstructionCreator.createInvokeStaticStart(builder));
        // LocalVariableTable store trace to stat
        result.add(AsmUtility.createASTORE(stat));
        return result;
    }

    /**
     * Runs before each return: pushes stat, then null, and calls the end hook. A fresh list is
     * built for each return because ASM moves the nodes out of a list when that list is inserted.
     */
    private InsnList makeStopCode(LocalVariableNode localVariableNode) {
        InsnList result = new InsnList();
        result.add(AsmUtility.createALOAD(localVariableNode.index));
        result.add(AsmUtility.createACONST_NULL());
        result.add(InstructionCreator.createInvokeStaticEnd(builder));

        return result;
    }
    /**
     * Runs in the catch block: pushes null, then stat, then the caught exception, and calls the
     * end hook.
     */
    private InsnList makeExitBlock(LocalVariableNode exception, LocalVariableNode localVariableNode) {
        InsnList result = new InsnList();
        result.add(AsmUtility.createACONST_NULL());
        result.add(AsmUtility.createALOAD(localVariableNode.index));
        result.add(AsmUtility.createALOAD(exception.index));
        result.add(InstructionCreator.createInvokeStaticEnd(builder));
        return result;
    }
}
