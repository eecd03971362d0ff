/*
 * Patches constructors so that, just before each return, the new object is loaded and passed to a
 * static start call that the builder supplies. The public patch accepts only methods named <init>.
 * The private patch walks the instruction list and inserts the start code before every return it
 * finds.
 */
package aries.control.bci.async;

import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.AbstractInsnNode;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.MethodNode;

import java.util.Iterator;

public class AsmThreadInterface implements Patch {

    private final Builder builder;

    public AsmThreadInterface(Builder b) {
        super();
        this.builder = b;
    }

    public boolean patch(ClassWrapper cw, MethodWrapper mw) {
        // <init>
        if (!"<init>".equals(mw.mn.name)) {
            // Methods other than constructors are left untouched, and false reports that nothing
            // was patched.
            return false;
        }
        return this.patch(mw.mn);
    }

    private boolean patch(MethodNode method) {

        InsnList instructions = method.instructions;

        for (Iterator<AbstractInsnNode> iterator = instructions.iterator(); iterator.hasNext();) {
            AbstractInsnNode instruction = iterator.next();

            if (!AsmUtility.isReturnNode(instruction)) {
                continue;
            }

            // A fresh list is built for each return because inserting an InsnList moves its nodes
            // into the method. The new nodes go before the current node, so the iterator never
            // visits them.
            instructions.insertBefore(instruction, this.makeStartCode());
        }

        // True is returned even when the constructor has no return instruction and nothing was
        // inserted.
        return true;

    }

    private InsnList makeStartCode() {
        InsnList result = new InsnList();
        // Slot 0 holds this in a constructor, so the start call receives the object being built.
        result.add(AsmUtility.createALOAD(0));
        result.add(InstructionCreator.createInvokeStaticStart(this.builder));

        return result;
    }

}
