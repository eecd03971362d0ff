/*
 * Instruments methods named submit so that, on entry, the first argument is passed to the
 * builder's static start hook. patch(byte[]) parses the class, and patchSubmit walks its methods,
 * skipping any that HookingUtils.isOverMethodBytes rejects for the builder's class name. The class
 * is re-serialized only if at least one method was changed; otherwise the input buffer is returned
 * as given. The per-method patch adds a new Object local named from the builder id and places the
 * hook code at the method head.
 */
package aries.control.bci.asm;

import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.control.bci.asm.util.HookingUtils;
import aries.org.objectweb.asm.Type;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.LabelNode;
import aries.org.objectweb.asm.tree.LocalVariableNode;
import aries.org.objectweb.asm.tree.MethodNode;

public class AsmAbstractExecutorService implements Patch {
    private final Builder builder;

    public AsmAbstractExecutorService(Builder builder) {
        this.builder = builder;
    }

    @Override
    public byte[] patch(byte[] classfileBuffer) {
        ClassWrapper cw = AsmUtility.parse(classfileBuffer);
        // patchSubmit returns true when any method was patched. Re-encoding is skipped otherwise,
        // so untouched classes keep their exact input bytes.
        if (patchSubmit(cw)) return AsmUtility.toBytes(cw);
        return classfileBuffer;
    }

    private boolean patchSubmit(ClassWrapper cw) {
        boolean result = false;
        for (MethodWrapper mw : cw.methodWrappers) {
            if (HookingUtils.isOverMethodBytes(builder.type.getClassName(), mw)) continue;
            if (!"submit".equals(mw.mn.name)) continue;
            // The |= keeps result true once any submit overload has been patched, and later
            // overloads are still visited and patched too.
            result |= patch(cw, mw);
        }
        return result;
    }

    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw) {
        MethodNode method = mw.mn;
        LabelNode newStart = new LabelNode();
        LabelNode newEnd = new LabelNode();
        LocalVariableNode stat = AsmUtility.addNewLocalVariable(method, InstructionCreator.getLVNameTraceStat(builder.getId()), Type.getType(Object.class), newStart, newEnd);
        LabelNode originalStart = new LabelNode();
        InstructionCreator.insertBefore(method.instructions, originalStart);
        // Each insertBefore here works on the list left by the previous call, so the order of
        // these three calls decides how originalStart, the hook code and newStart are arranged at
        // the method head.
        InstructionCreator.insertBefore(method.instructions, makeStartCode(cw, method, stat, originalStart, Type.getReturnType(method.desc)));
        InstructionCreator.insertBefore(method.instructions, newStart);
        // newEnd is appended after the last instruction so the new local's scope reaches the end
        // of the method.
        method.instructions.add(newEnd);
        return true;
    }

    private InsnList makeStartCode(ClassWrapper clazz, MethodNode method, LocalVariableNode stat, LabelNode begin, Type returnType) {
        InsnList result = new InsnList();
        // Slot 1 holds the first argument only in an instance method, where slot 0 is this. For a
        // static method nothing is emitted and an empty list is returned.
        if (!AsmUtility.isStatic(method)) {
            // hand the first argument to the trace start hook
            result.add(AsmUtility.createALOAD(1));
            result.add(InstructionCreator.createInvokeStaticStart(builder));
        }
        return result;
    }
}
