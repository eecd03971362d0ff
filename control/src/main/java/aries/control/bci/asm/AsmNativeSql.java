/*
 * Makes a method defer to profiling hooks before its own body runs. A start hook decides whether
 * the body runs at all; otherwise the end hook's result is returned at once. patch ensures the
 * builder's field exists and prepends this code to the method.
 */
package aries.control.bci.asm;

import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.org.objectweb.asm.Opcodes;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.FieldNode;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.InsnNode;
import aries.org.objectweb.asm.tree.JumpInsnNode;
import aries.org.objectweb.asm.tree.LabelNode;

public class AsmNativeSql implements Patch {

    private final Builder builder;

    public AsmNativeSql(Builder builder) {
        this.builder = builder;
    }

    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw) {
        FieldNode field = AsmUtility.ensureField(cw, builder.type.fieldName());

        LabelNode originalStart = new LabelNode();
        // The label goes in first and the hook code is then inserted before it, so the code sits
        // ahead of the label that marks the first original instruction; in the other order the
        // jump would land before the hook code.
        InstructionCreator.insertBefore(mw.mn.instructions, originalStart);
        InstructionCreator.insertBefore(mw.mn.instructions, makeStartCode(cw, originalStart, field));

        return true;
    }

    // Runs the original body when the start hook returns zero, otherwise returns the end hook's result.
    private InsnList makeStartCode(ClassWrapper clazz, LabelNode begin, FieldNode field) {
        InsnList result = new InsnList();
        // Slot 1 is the first argument of an instance method; the start hook must return an int,
        // which is compared with 0.
        result.add(AsmUtility.createALOAD(1));
        result.add(InstructionCreator.createInvokeStaticStart(builder));
        result.add(new InsnNode(Opcodes.ICONST_0));
        result.add(new JumpInsnNode(Opcodes.IF_ICMPEQ, begin));
        // Arguments for the end hook, bottom to top, are the first argument, this and this.field;
        // ARETURN requires the hook to return a reference.
        result.add(AsmUtility.createALOAD(1));
        result.add(AsmUtility.createALOAD(0));
        result.add(AsmUtility.createALOAD(0));
        result.add(AsmUtility.createGETFIELD(clazz, field));
        result.add(InstructionCreator.createInvokeStaticEnd(builder));
        result.add(AsmUtility.createARETURN());
        return result;
    }

}
