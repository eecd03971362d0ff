package aries.control.bci.asm;

import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.org.objectweb.asm.Opcodes;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.MethodInsnNode;
import aries.org.objectweb.asm.tree.MethodNode;

/**
 * Gives a JDBC vendor class that the generated wrappers extend (jdbc_vendor_wrapper_supers) the public no-argument
 * constructor that it lacks. PatchExecutor.patchConstructor calls it without a method when the class has none.
 */
public class AsmVendorWrapSuper implements Patch {

    /** Builder.newInstance creates the patch through this constructor. */
    public AsmVendorWrapSuper(Builder builder) {
    }

    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw) {
        if (mw != null || cw.isInterface()) {
            return false;
        }
        MethodNode constructor = new MethodNode(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        constructor.instructions.add(AsmUtility.createALOAD(0));
        constructor.instructions.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, cw.superName, "<init>", "()V", false));
        constructor.instructions.add(AsmUtility.createRETURN());
        cw.methods.add(constructor);
        return true;
    }
}
