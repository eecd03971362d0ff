/*
 * Profiles an HTTP service method. After checkTargetWithInner accepts the method, a stat local is
 * added, end code goes before each return, and the body is wrapped in a catch-and-rethrow block.
 * Start code at the head stores the start hook's result into stat. When the builder names a reject
 * method, the start code passes stat to it. Depending on the answer, execution continues into the
 * original body or returns a dummy value built by the parent class.
 */
package aries.control.bci.asm;

import aries.base.bci.AsmCommon;
import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.org.objectweb.asm.Opcodes;
import aries.org.objectweb.asm.Type;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.InsnNode;
import aries.org.objectweb.asm.tree.JumpInsnNode;
import aries.org.objectweb.asm.tree.LabelNode;
import aries.org.objectweb.asm.tree.LocalVariableNode;
import aries.org.objectweb.asm.tree.MethodNode;
import aries.org.objectweb.asm.tree.VarInsnNode;

public class AsmHttpServiceProfile extends AsmAbstractServiceProfile {

    private final Builder builder;

    public AsmHttpServiceProfile(Builder builder) {
        this.builder = builder;
    }

    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw) {
        if (!AsmUtility.checkTargetWithInner(mw.mn)) {
			return false;
		}
        return patch(cw, mw.mn);
    }

    public boolean patch(ClassWrapper cw, MethodNode method) {
        // create new label
        LabelNode newStart = new LabelNode();
        LabelNode newEnd = new LabelNode();

        // add LocalVariableNodes
        LocalVariableNode stat = AsmUtility.addNewLocalVariable(method,
                InstructionCreator.getLVNameTraceStat(builder.getId()), AsmCommon.OBJECT_CLASS_TYPE, newStart, newEnd);

        // add the executing code to update trace information into all return points
        InstructionCreator.insertBeforeAllReturnInstrument(method, stat, builder);

        // wrap method with try/catch
        InstructionCreator.wrapTryCatchThrowableAndPropagate(method, stat, builder);

        // add trace starting code
        LabelNode originalStart = new LabelNode();
        // originalStart marks the first original instruction and is the jump target when the
        // reject method lets a request through. Because return points were instrumented earlier,
        // any return inside the start code gets no end hook.
        InstructionCreator.insertBefore(method.instructions, originalStart);
        InstructionCreator.insertBefore(method.instructions, makeStartCode(cw, method, stat, originalStart,
                                                                           Type.getReturnType(method.desc)));

        // create new label
        InstructionCreator.insertBefore(method.instructions, newStart);
        method.instructions.add(newEnd);
        return true;
    }

    /**
     * @param stat : traced information
     *
     *             Calls the start hook with the first two arguments and stores the result into stat.
     *             If a reject method is configured, returns a dummy value when it rejects,
     *             otherwise jumps to begin.
     */
    private InsnList makeStartCode(ClassWrapper clazz, MethodNode method, LocalVariableNode stat,
                                   LabelNode begin, Type returnType) {
        InsnList result = new InsnList();
        if (!AsmUtility.isStatic(method)) {
            result = InstructionCreator.createInsnListWithNaming(clazz, method);
            // Locals 1 and 2 are the first two argument slots after this and are loaded as
            // references, so the first two parameters must be object types that each use one slot.
            result.add(AsmUtility.createALOAD(1));
            result.add(AsmUtility.createALOAD(2));
            result.add(InstructionCreator.createInvokeStaticStart(builder));
        }
        // Stores the value on the stack into stat for the end code, the catch block and the reject
        // check.
        result.add(new VarInsnNode(Opcodes.ASTORE, stat.index));

        if (builder.getRejectMethod() != null) {
            result.add(AsmUtility.createALOAD(stat.index));
            result.add(AsmUtility.createINVOKESTATIC(builder.type.getClassName(), builder.getRejectMethod(), "(Ljava/lang/Object;)Z"));
            // Compares the reject result with 0. A false result jumps to begin and the body runs.
            // A true result, for example 1, is not equal to 0, so execution falls through to the
            // dummy return.
            result.add(new InsnNode(Opcodes.ICONST_0));
            result.add(new JumpInsnNode(Opcodes.IF_ICMPEQ, begin));
            super.makeDummyReturnForReject(result, returnType, stat.index, builder.type.getClassName());
        }
        return result;
    }

}
