/*
 * Inserts, at the start of every accepted method, a push of a text label followed by the builder's
 * start call. The label is the class name alone, or, when the strict flag is set, the class name
 * and the method's full descriptor joined by a space. The two-argument patch uses the non-strict
 * form.
 */
package aries.control.bci.asm;

import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.InsnList;

public class AsmStackTrace implements Patch {

    private final Builder builder;

    public AsmStackTrace(Builder builder) {
        this.builder = builder;
    }

    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw) {
        // Defaults to the non-strict label, which holds only the class name.
        return patch(cw, mw, false);
    }

    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw, boolean strictMethodDescriptor) {
        // Methods rejected by the target check are left unchanged and reported as not patched.
        if (!AsmUtility.checkTargetWithInner(mw.mn)) {
            return false;
        }
        InstructionCreator.insertBefore(mw.mn.instructions, startCode(cw.getClassName(), mw.getFullDescriptor(), strictMethodDescriptor));
        return true;
    }

    private InsnList startCode(String targetClassName, String methodFullDescriptor, boolean strictMethodDescriptor) {
        InsnList result = new InsnList();
        // With the strict flag, the label becomes className + " " + full descriptor, for example
        // "<class> run()V". This separates overloads that a bare class name would merge.
        if (strictMethodDescriptor) {
            result.add(AsmUtility.createPushNode(targetClassName + " " + methodFullDescriptor));
        } else {
            result.add(AsmUtility.createPushNode(targetClassName));
        }
        result.add(InstructionCreator.createInvokeStaticStart(builder));
        return result;
    }

}
