/*
 * Prepends one static call, built by InstructionCreator.createInvokeStaticStart from the Builder,
 * to the start of each method that passes AsmUtility.checkTarget. Methods that fail the check are
 * left untouched and reported as not patched.
 */
package aries.control.bci.asm;

import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.control.bci.asm.util.InstructionFactory;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.MethodNode;

public class AsmProfileClose implements Patch {

    private final Builder builder;

    public AsmProfileClose(Builder builder) {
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
        // The lambda is cast to InstructionFactory, so insertBefore receives a factory rather than
        // a finished list. Each time it is invoked it yields a fresh InsnList holding only that
        // call.
        InstructionCreator.insertBefore(method.instructions, (InstructionFactory) () ->{
            InsnList insnList = new InsnList();
            insnList.add(InstructionCreator.createInvokeStaticStart(builder));
            return insnList;
        });
        return true;
    }

}
