/*
 * For methods named epollWaitNoTimerChange that pass AsmUtility.checkTarget, puts the builder's
 * end call at the very start of the body. Every other method is left unchanged and reported as not
 * patched.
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

public class AsmReactiveRunnableStart implements Patch {

    private final Builder builder;

    public AsmReactiveRunnableStart(Builder builder) {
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
        if (!method.name.equals("epollWaitNoTimerChange")) {
            return false;
        }

        InstructionCreator.insertBefore(method.instructions, makeStartCode());

        return true;
    }

    private InsnList makeStartCode() {
        InsnList instructions = new InsnList();
        // The list holds only the invoke from createInvokeStaticEnd; no value is pushed here
        // before it.
        instructions.add(InstructionCreator.createInvokeStaticEnd(builder));
        return instructions;
    }

}
