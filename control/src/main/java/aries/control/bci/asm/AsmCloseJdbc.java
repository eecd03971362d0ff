/*
 * Instruments a method so that, before each of its returns, the value of a field on this is passed
 * to the builder's start hook. The field name comes from the builder's type, and the field is
 * ensured on the class first. A label is also placed at the method head. There is no name filter,
 * and every method given is reported as patched.
 */
package aries.control.bci.asm;

import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.FieldNode;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.LabelNode;

public class AsmCloseJdbc implements Patch {

    private final Builder builder;

    public AsmCloseJdbc(Builder builder) {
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
        // start(this.field);
        result.add(AsmUtility.createALOAD(0));
        result.add(AsmUtility.createGETFIELD(clazz, field));
        result.add(InstructionCreator.createInvokeStaticStart(builder));
        return result;
    }

}
