/*
 * Rewrites a class file so that each constructor reads the instance field named cause just before
 * each return and passes it to a configured static method taking one Throwable. The byte-level
 * patch parses the class and visits only <init> methods, skipping those
 * HookingUtils.isOverMethodBytes flags for the target class name. It then serializes the class
 * again. The private patch also skips methods that fail checkTargetWithInner.
 */
package aries.control.bci.async;

import aries.control.bci.Patch;
import aries.control.bci.asm.util.HookingUtils;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.AbstractInsnNode;
import aries.org.objectweb.asm.tree.FieldNode;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.MethodNode;

import java.util.Iterator;

public class AsmThrowable implements Patch {

    /**
     * JVM descriptor of the target method: one Throwable argument, void result.
     */
    private static final String signature = "(Ljava/lang/Throwable;)V";

    private final String className, methodName;

    public AsmThrowable(String cname, String mname) {
        super();
        className = cname;
        methodName = mname;
    }

    /**
     * Loads this and then reads the cause field from it, leaving the Throwable on the stack as the
     * single argument of the static call.
     */
    private InsnList makeStopCode(ClassWrapper classNode, FieldNode jfParam) {
        InsnList result = new InsnList();
        result.add(AsmUtility.createALOAD(0));
        result.add(AsmUtility.createGETFIELD(classNode, jfParam));
        result.add(AsmUtility.createINVOKESTATIC(this.className, this.methodName, signature));
        return result;
    }

    @Override
    public byte[] patch(byte[] classfileBuffer) {

        ClassWrapper cw = AsmUtility.parse(classfileBuffer);

        for (MethodWrapper mw : cw.methodWrappers) {

            if (!mw.mn.name.equals("<init>")) {
                continue;
            }

            if (HookingUtils.isOverMethodBytes(this.className, mw)) {
                continue;
            }

            this.patch(cw, mw.mn);
        }
        // The class is serialized again even when no constructor qualified.
        return AsmUtility.toBytes(cw);
    }

    private void patch(ClassWrapper cw, MethodNode method) {

        // access check
        if (!AsmUtility.checkTargetWithInner(method)) {
            return;
        }

        // setup parameter
        FieldNode jfParam = AsmUtility.findField(cw, "cause", null); // Throwable

        InsnList instructions = method.instructions;

        for (Iterator<AbstractInsnNode> iterator = instructions.iterator(); iterator.hasNext();) {
            AbstractInsnNode insnNode = iterator.next();
            if (!AsmUtility.isReturnNode(insnNode)) {
                continue;
            }

            // A new stop-code list is created for each return, because an inserted list hands its
            // nodes to the method.
            instructions.insertBefore(insnNode, this.makeStopCode(cw, jfParam));
        }
    }
}
