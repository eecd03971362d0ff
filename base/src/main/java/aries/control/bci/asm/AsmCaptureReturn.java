package aries.control.bci.asm;

import aries.base.bci.AsmCommon;
import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.control.bci.type.ExternalCallNamingReturn;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.AbstractInsnNode;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.LabelNode;
import aries.org.objectweb.asm.tree.MethodNode;
import aries.util.HashUtil;

import java.util.Iterator;

/**
 * Before every return instruction, reports the return value and the method's naming hash to the
 * type's start method. Time is not captured.
 */
public class AsmCaptureReturn implements Patch
{
    private final Builder builder;

    public AsmCaptureReturn(Builder builder)
    {
        this.builder = builder;
    }

    /**
     * Capture the return value, but no capture the time.
     *
     * @param cw Class wrapper.
     * @param mw Method wrapper.
     * @return If return true, then need writer
     */
    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw)
    {
        // check the method.
        if (!AsmUtility.checkTargetWithInner(mw.mn))
        {
            return false;
        }

        return patch(cw, mw.mn);
    }

    /**
     * Always reports a change, even for a method with no return instruction, e.g. one that only
     * throws.
     */
    private boolean patch(ClassWrapper cw, MethodNode method)
    {
        // traversal the code and add patch.
        InsnList instructions = method.instructions;
        AbstractInsnNode insnNode;
        InsnList patchAfter;
        // Code is inserted before the node just returned, so the forward iterator never reaches
        // the inserted instructions.
        Iterator<AbstractInsnNode> iterator = instructions.iterator();
        while (iterator.hasNext())
        {
            insnNode = iterator.next();

            // if the instruction is return code.
            if (AsmUtility.isReturnNode(insnNode))
            {
                // Each return gets its own instructions and labels, because returnCode builds
                // fresh ones on every call.
                patchAfter = returnCode(cw, method);

                // add return value code before return code.
                instructions.insertBefore(insnNode, patchAfter);
            }
        }

        return true;
    }

    private InsnList returnCode(ClassWrapper cw, MethodNode method)
    {
        // The naming depends only on cw and method, so every return node gets the same value.
        String methodNaming = getInternalNaming(cw, method);

        // start and end bound the return-value local, so its scope covers only this injected
        // block.
        LabelNode start = new LabelNode();
        LabelNode end = new LabelNode();

        // Stack order before the call is the wrapped return value, then the naming hash. Unlike
        // AsmCaptureArgs, the name string itself is not pushed.
        InsnList result = new InsnList();

        // add label start.
        result.add(start);

        // add aload return value code.
        AsmCommon.aloadWrapReturn(result, method, methodNaming, InstructionCreator.getLVNameReturnValue(builder.getId()), start, end);

        // push method internal naming into stack.
        result.add(AsmUtility.createPushNode(HashUtil.hash(methodNaming)));

        // update method.
        result.add(InstructionCreator.createInvokeStaticStart(builder));

        // add label end.
        result.add(end);

        return result;
    }

    /**
     * Only the ExternalCallNamingReturn type gets "+" and its id appended, which changes both the
     * naming and its hash.
     */
    private String getInternalNaming(ClassWrapper cw, MethodNode method)
    {
        StringBuilder methodNaming = new StringBuilder();

        // step 1. naming.
        methodNaming.append(InstructionCreator.naming(cw, method));

        // step 2. marked.
        if (builder.type.getId().equals(ExternalCallNamingReturn.TYPE.getId()))
        {
            return methodNaming + "+" + builder.type.getId();
        }
        else
        {
            return methodNaming.toString();
        }
    }
}
