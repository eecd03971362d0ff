/*
 * Replaces the exit of each targetable method: before every return, the builder's end call runs,
 * and its result, cast to reactor.core.publisher.Mono, is returned instead. No locals are added.
 * patch leaves the method's entry unchanged and returns true whenever checkTarget accepts the
 * method.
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
import aries.org.objectweb.asm.tree.LocalVariableNode;
import aries.org.objectweb.asm.tree.MethodNode;
import aries.org.objectweb.asm.tree.VarInsnNode;

public class AsmReactiveWrap implements Patch {

    private final Builder builder;


    public AsmReactiveWrap(Builder builder) {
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
        // The inserted ARETURN comes before each original return instruction, which is therefore
        // never reached; CHECKCAST types the returned reference as Mono.
        InstructionCreator.insertBeforeAllReturnInstrument(method.instructions, () -> {
            InsnList insnList = new InsnList();
            insnList.add(InstructionCreator.createInvokeStaticEnd(builder));
            insnList.add(AsmUtility.createCHECKCAST(Type.getType("Lreactor/core/publisher/Mono;")));
            insnList.add(AsmUtility.createARETURN());
            return insnList;
        });
        return true;
    }

    /**
     * This prologue builder matches the other reactive patches: naming instructions, then slot 1
     * (the first argument of an instance method), then the start call, then an ASTORE into stat's
     * slot.
     */
    private InsnList makeStartCode(ClassWrapper clazz, MethodNode method, LocalVariableNode stat) {
        InsnList instructions = InstructionCreator.createInsnListWithNaming(clazz, method, builder.isSimpleName());
        instructions.add(AsmUtility.createALOAD(1));
        instructions.add(InstructionCreator.createInvokeStaticStart(builder));
        instructions.add(new VarInsnNode(Opcodes.ASTORE, stat.index));
        return instructions;
    }

}
