/*
 * Instruments a method so that, before each of its returns, a field on this is replaced by what
 * the builder's start hook returns for it. The field's name comes from the builder's type, and the
 * field is ensured on the class. Every method passed in is patched, and a label is placed at the
 * method head.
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
import aries.org.objectweb.asm.tree.LabelNode;

public class AsmConstructJdbc implements Patch {
    private final Builder builder;

    public AsmConstructJdbc(Builder builder) {
        this.builder = builder;
    }

    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw) {
        FieldNode field = AsmUtility.ensureField(cw, builder.type.fieldName());
        LabelNode originalStart = new LabelNode();
        InstructionCreator.insertBefore(mw.mn.instructions, originalStart);
        InstructionCreator.insertBeforeAllReturnInstrument(mw.mn.instructions, () -> makeStartCode(cw, field));
        return true;
    }

    private InsnList makeStartCode(ClassWrapper clazz, FieldNode field) {
        InsnList result = new InsnList();
        // this.field = start(this.field, 0, this);
        result.add(AsmUtility.createALOAD(0));
        result.add(AsmUtility.createALOAD(0));
        result.add(AsmUtility.createGETFIELD(clazz, field));
        result.add(new InsnNode(Opcodes.ICONST_0));
        result.add(AsmUtility.createALOAD(0));
        result.add(InstructionCreator.createInvokeStaticStart(builder));
        // PUTFIELD needs the hook to leave exactly one value of the field's type above that first
        // this.
        result.add(AsmUtility.createPUTFIELD(clazz, field));
        return result;
    }

}
