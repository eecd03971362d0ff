package aries.control.bci.asm;

import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.control.bci.asm.util.HookingUtils;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.MethodNode;

/**
 * Hooks ThreadPoolExecutor.execute(Runnable): reports the hand-over, then runs the wrapped task instead.
 */
public class AsmThreadPoolExecutor implements Patch {
    private static final String EXECUTE_DESCRIPTOR = "(Ljava/lang/Runnable;)V";

    private final Builder builder;

    public AsmThreadPoolExecutor(Builder builder) {
        this.builder = builder;
    }

    @Override
    public byte[] patch(byte[] classfileBuffer) {
        ClassWrapper cw = AsmUtility.parse(classfileBuffer);
        boolean result = false;
        for (MethodWrapper mw : cw.methodWrappers) {
            if (HookingUtils.isOverMethodBytes(cw.getClassName(), mw)) continue;
            if (!"execute".equals(mw.mn.name) || !EXECUTE_DESCRIPTOR.equals(mw.mn.desc)) continue;
            result |= patch(cw, mw);
        }
        if (result) return AsmUtility.toBytes(cw);
        return classfileBuffer;
    }

    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw) {
        InstructionCreator.insertBefore(mw.mn.instructions, makeStartCode(cw, mw.mn));
        return true;
    }

    private InsnList makeStartCode(ClassWrapper clazz, MethodNode method) {
        // start(hash, name, command); command = end(command);
        InsnList result = InstructionCreator.createInsnListWithNaming(clazz, method);
        result.add(AsmUtility.createALOAD(1));
        result.add(InstructionCreator.createInvokeStaticStart(builder));
        result.add(AsmUtility.createALOAD(1));
        result.add(InstructionCreator.createInvokeStaticEnd(builder));
        result.add(AsmUtility.createASTORE(1));
        return result;
    }
}
