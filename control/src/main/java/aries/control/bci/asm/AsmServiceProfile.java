/*
 * Profiles a service method. It adds parameter and trace-stat locals, calls the builder's start
 * hook at entry and stores the result in stat, runs end code before every return, and wraps the
 * body in a Throwable handler that rethrows. When the builder defines a reject method, the entry
 * code passes stat to it and, on a true result, returns a dummy value built by
 * makeDummyReturnForReject instead of running the body.
 */
package aries.control.bci.asm;

import aries.base.bci.AsmCommon;
import aries.base.bci.InstructionCreator;
import aries.base.config.ConfigCache;
import aries.control.bci.Builder;
import aries.control.bci.asm.util.HookingUtils;
import aries.org.objectweb.asm.Opcodes;
import aries.org.objectweb.asm.Type;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.InsnNode;
import aries.org.objectweb.asm.tree.JumpInsnNode;
import aries.org.objectweb.asm.tree.LabelNode;
import aries.org.objectweb.asm.tree.LocalVariableNode;
import aries.org.objectweb.asm.tree.MethodNode;
import aries.util.HashUtil;

public class AsmServiceProfile extends AsmAbstractServiceProfile {
    private final Builder builder;

    public AsmServiceProfile(Builder builder) {
        this.builder = builder;
    }

    public boolean patch(final ClassWrapper cw, final MethodWrapper mw) {
        if (!AsmUtility.checkTargetWithInner(mw.mn))
            return false;
        return patch(cw, mw.mn);
    }

    private boolean patch(ClassWrapper cw, MethodNode mn) {
        final LabelNode newStart = new LabelNode();
        final LabelNode newEnd = new LabelNode();
        // Both new locals are scoped from newStart to newEnd, which are placed at the ends of the
        // method below.
        LocalVariableNode parameter = AsmUtility.addNewLocalVariable(mn, InstructionCreator.getLVNameParameter(builder.getId()), AsmCommon.PARAMETER_CLASS_TYPE, newStart, newEnd);
        LocalVariableNode stat = AsmUtility.addNewLocalVariable(mn, InstructionCreator.getLVNameTraceStat(builder.getId()), AsmCommon.OBJECT_CLASS_TYPE, newStart, newEnd); // Object stat
        // End code is built per return site through the lambda, each using stat and the same label
        // pair.
        InstructionCreator.insertBeforeAllReturnInstrument(mn.instructions, () -> InstructionCreator.createEndCode(mn, stat, newStart, newEnd, builder));
        InstructionCreator.wrapTryCatchThrowableAndPropagate(mn, stat, builder);


        // Each insertBefore puts its list at the head, so the result reads newStart, start code,
        // originalStart, then the original body.
        final LabelNode originalStart = new LabelNode();
        InstructionCreator.insertBefore(mn.instructions, originalStart);
        InstructionCreator.insertBefore(mn.instructions, makeStartCode(cw, mn, stat, originalStart, parameter));
        InstructionCreator.insertBefore(mn.instructions, newStart);
        // Appending newEnd last lets the locals' range cover the start code and the whole body.
        mn.instructions.add(newEnd);
        return true;
    }

    private InsnList makeStartCode(ClassWrapper cw, MethodNode mn, LocalVariableNode stat, LabelNode begin, LocalVariableNode parameter) {
        InsnList result = InstructionCreator.createInsnListWithNaming(cw, mn);
        final String descriptor = HookingUtils.makeNTypeStr(ConfigCache.getValue("profile_service_ntype"), cw.getClassName(), mn);
        result.add(AsmUtility.createPushNode(HashUtil.hash(descriptor)));
        result.add(AsmUtility.createPushNode(descriptor));
        AsmCommon.aloadArgs(result, mn, parameter, null);
        result.add(InstructionCreator.createInvokeStaticStart(builder));
        result.add(AsmUtility.createASTORE(stat));

        // Without a reject method the start code only stores stat and falls through into the body.
        if (builder.getRejectMethod() != null) {
            result.add(AsmUtility.createALOAD(stat));
            result.add(AsmUtility.createINVOKESTATIC(builder.type.getClassName(), builder.getRejectMethod(), "(Ljava/lang/Object;)Z"));
            result.add(new InsnNode(Opcodes.ICONST_0));
            // A reject result of 0 (false) jumps to originalStart and runs the body; any other
            // value reaches the dummy return.
            result.add(new JumpInsnNode(Opcodes.IF_ICMPEQ, begin));        //같으면 점프한다, 아니면 아래로 진행
            super.makeDummyReturnForReject(result, Type.getReturnType(mn.desc), stat.index, builder.type.getClassName());
        }
        return result;
    }
}
