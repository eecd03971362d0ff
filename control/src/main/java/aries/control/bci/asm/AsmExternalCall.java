/*
 * Traces an outgoing call made by a method. After checkTargetWithInner accepts the method, the
 * private patch adds parameter and stat locals, end code before each return, a catch-and-rethrow
 * block, and start code at the head. generateStartCode builds the start call itself. It pushes a
 * call-type value, then the method's naming and a descriptor, each with its hash, then the
 * method's arguments. It stores the hook's result in stat for the end code and the catch block to
 * read.
 */
package aries.control.bci.asm;

import aries.base.bci.AsmCommon;
import aries.base.bci.InstructionCreator;
import aries.base.config.ConfigCache;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.control.bci.asm.util.HookingUtils;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.LabelNode;
import aries.org.objectweb.asm.tree.LocalVariableNode;
import aries.org.objectweb.asm.tree.MethodNode;
import aries.util.HashUtil;

public class AsmExternalCall implements Patch {

    private final Builder builder;

    public AsmExternalCall(Builder builder) {
        this.builder = builder;
    }

    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw) {
        if (!AsmUtility.checkTargetWithInner(mw.mn)) {
            return false;
        }
        return patch(cw, mw.mn);
    }

    private boolean patch(ClassWrapper cw, MethodNode mn) {
        // create new label
        LabelNode newStart = new LabelNode();
        LabelNode newEnd = new LabelNode();
        // add LocalVariableNodes
        LocalVariableNode parameter = AsmUtility.addNewLocalVariable(mn,
                InstructionCreator.getLVNameParameter(builder.getId()), AsmCommon.PARAMETER_CLASS_TYPE, newStart, newEnd);
        LocalVariableNode stat = AsmUtility.addNewLocalVariable(mn,
                InstructionCreator.getLVNameTraceStat(builder.getId()), AsmCommon.OBJECT_CLASS_TYPE, newStart, newEnd);

        // add the executing code to update trace information into all return points
        InstructionCreator.insertBeforeAllReturnInstrument(mn.instructions, () -> InstructionCreator.createEndCode(mn, stat, newStart, newEnd, builder));

        // wrap mn with try/catch
        InstructionCreator.wrapTryCatchThrowableAndPropagate(mn, stat, builder);

        // add trace starting code
        LabelNode originalStart = new LabelNode();
        InstructionCreator.insertBefore(mn.instructions, originalStart);
        InstructionCreator.insertBefore(mn.instructions, generateStartCode(cw, mn, stat, parameter));

        // create new label
        InstructionCreator.insertBefore(mn.instructions, newStart);
        mn.instructions.add(newEnd);
        return true;

    }


    private InsnList generateStartCode(ClassWrapper cw, MethodNode mn, LocalVariableNode stat, LocalVariableNode parameter) {
        String methodNaming = InstructionCreator.naming(cw, mn);
        InsnList result = new InsnList();
        // Stack order at the start call, bottom to top: call type, naming hash, naming, descriptor
        // hash, descriptor, then whatever aloadArgs pushes.
        result.add(AsmUtility.createPushNode((AsmCommon.getExternalCallType(cw.getClassName()))));
        result.add(AsmUtility.createPushNode(HashUtil.hash(methodNaming)));
        result.add(AsmUtility.createPushNode(methodNaming));
        // The descriptor text combines the profile_externalcall_ntype config value with the class
        // name and the method, so changing that setting changes what is hashed and pushed.
        String descriptor = HookingUtils.makeNTypeStr(ConfigCache.getValue("profile_externalcall_ntype"),
                                                                                    cw.getClassName(), mn);
        result.add(AsmUtility.createPushNode(HashUtil.hash(descriptor)));
        result.add(AsmUtility.createPushNode(descriptor));
        // aloadArgs receives the parameter local and null. The values pushed so far, plus what it
        // adds, must match the descriptor that createInvokeStaticStart(builder) invokes.
        AsmCommon.aloadArgs(result, mn, parameter, null);
        result.add(InstructionCreator.createInvokeStaticStart(builder));
        // Storing into stat empties the stack before the original body runs and gives the end code
        // a value to read.
        result.add(AsmUtility.createASTORE(stat));
        return result;
    }

}
