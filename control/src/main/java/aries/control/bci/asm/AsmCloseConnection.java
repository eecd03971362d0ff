/*
 * Rewrites methods that take a java.sql.Connection so that, on entry, the first such argument is
 * passed through the builder's start hook. The hook's return value then replaces that argument in
 * its local slot. Methods rejected by checkTargetWithInner, or without a Connection parameter, are
 * left unchanged and report false.
 */
package aries.control.bci.asm;

import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.org.objectweb.asm.Opcodes;
import aries.org.objectweb.asm.Type;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.MethodNode;
import aries.org.objectweb.asm.tree.VarInsnNode;

public class AsmCloseConnection implements Patch {
    private final Builder builder;

    public AsmCloseConnection(Builder builder) {
        this.builder = builder;
    }

    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw) {
        return patch(mw.mn);
    }

    private boolean patch(MethodNode method) {
        if (!AsmUtility.checkTargetWithInner(method)) return false;
        Type[] type = Type.getArgumentTypes(method.desc);
        int argumentIndex = -1;
        for (int i = 0; i < type.length; i++) {
            if ("Ljava/sql/Connection;".equals(type[i].getDescriptor())) {
                // For instance methods the position counts this as 0; for example, a Connection as
                // the second parameter gives 1 in a static method and 2 in an instance method.
                // getArgumentIndex then turns that position into the local slot used below.
                argumentIndex = AsmUtility.isStatic(method) ? i : i + 1;
                // The break keeps only the first Connection parameter when there are several.
                break;
            }
        }
        if (argumentIndex == -1) return false;
        InsnList instructions = method.instructions;
        instructions.insertBefore(instructions.getFirst(), makeStartCode(AsmUtility.getArgumentIndex(method, argumentIndex)));
        return true;
    }

    private InsnList makeStartCode(int localIndex) {
        InsnList result = new InsnList();
        // connection = start(connection);
        result.add(new VarInsnNode(Opcodes.ALOAD, localIndex));
        result.add(InstructionCreator.createInvokeStaticStart(builder));
        // Storing the hook's result back into the argument slot means the original body sees the
        // returned object instead of the caller's connection.
        result.add(new VarInsnNode(Opcodes.ASTORE, localIndex));
        return result;
    }
}
