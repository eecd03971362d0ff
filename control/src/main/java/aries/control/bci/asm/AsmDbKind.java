/*
 * Adds a start hook at the head of a method, passing the kind of database call derived from the
 * target class name. It adds no locals, no end hook and no exception handler.
 */
package aries.control.bci.asm;

import aries.base.bci.AsmCommon;
import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.LabelNode;
import aries.org.objectweb.asm.tree.MethodNode;

public class AsmDbKind implements Patch {

    private final Builder builder;

    public AsmDbKind(Builder builder) {
        this.builder = builder;
    }

    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw) {
        return patch(cw, mw.mn);
    }

    private boolean patch(ClassWrapper classWrapper, MethodNode methodNode) {
        // Methods that checkTargetWithInner rejects are left untouched and reported as not
        // patched.
        if (!AsmUtility.checkTargetWithInner(methodNode)) {
            return false;
        }
        // create new label
        LabelNode newStart = new LabelNode();
        LabelNode newEnd = new LabelNode();

        // add trace starting code
        InstructionCreator.insertBefore(methodNode.instructions, generateStartCode(classWrapper.getClassName()));

        // create new label
        InstructionCreator.insertBefore(methodNode.instructions, newStart);
        methodNode.instructions.add(newEnd);
        return true;
    }

    private InsnList generateStartCode(String targetClassName) {
        InsnList result = new InsnList();
        // Pushes the value AsmCommon.getDBCallType computes for the class name, which is on the
        // stack when the start hook is invoked.
        result.add(AsmUtility.createPushNode(AsmCommon.getDBCallType(targetClassName)));
        result.add(InstructionCreator.createInvokeStaticStart(builder));
        return result;
    }
}
