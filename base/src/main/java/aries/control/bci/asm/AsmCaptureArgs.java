/*
 * Injects code at the start of a method that computes a naming string for it and pushes the
 * string's hash and the string itself. It then copies the arguments, in the given order, into a
 * new local of the parameter class and calls the builder's start hook. The public patch filters
 * methods through AsmUtility.checkTargetWithInner; the private one creates the labels, the local
 * and the prologue.
 */
package aries.control.bci.asm;

import aries.base.bci.AsmCommon;
import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.control.bci.type.ExternalCallNamingParameter;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.LabelNode;
import aries.org.objectweb.asm.tree.LocalVariableNode;
import aries.org.objectweb.asm.tree.MethodNode;
import aries.util.HashUtil;

public class AsmCaptureArgs implements Patch
{
    private final Builder builder;

    public AsmCaptureArgs(Builder builder)
    {
        this.builder = builder;
    }

    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw, String order)
    {
        // check the method.
        if (!AsmUtility.checkTargetWithInner(mw.mn))
        {
            return false;
        }

        return patch(cw, mw.mn, order);
    }

    private boolean patch(ClassWrapper cw, MethodNode method, String order)
    {
        // define the start and end labels.
        LabelNode start = new LabelNode();
        LabelNode end = new LabelNode();

        // add local variable parameter[out], get the start slot.
        LocalVariableNode parameter = AsmUtility.addNewLocalVariable(method, InstructionCreator.getLVNameParameter(builder.getId()),
                AsmCommon.PARAMETER_CLASS_TYPE, start, end);

        // Because start precedes the prologue and end is appended after the last instruction, the
        // new local is in scope over the whole method.
        InsnList body = method.instructions;

        // insert 'start' code before method first code.
        InsnList startCode = makeStartCode(cw, method, parameter, order);
        // The start label goes first so the local's scope opens before its first store. startCode
        // always holds the push nodes, so getFirst is non-null.
        startCode.insertBefore(startCode.getFirst(), start);
        body.insertBefore(body.getFirst(), startCode);

        // append 'end' label after all instructions.
        body.add(end);
        return true;
    }

    /**
     * The hash is pushed before the string, and whatever aloadArgs leaves comes after both, before
     * the start hook is invoked.
     */
    private InsnList makeStartCode(ClassWrapper cw, MethodNode method, LocalVariableNode parameter, String order)
    {
        String methodNaming = getInternalNaming(cw, method);

        InsnList result = new InsnList();

        // step 1. push the method internal naming into stack.
        result.add(AsmUtility.createPushNode(HashUtil.hash(methodNaming)));
        result.add(AsmUtility.createPushNode(methodNaming));

        // step 2. fill parameters into parameter object.
        AsmCommon.aloadArgs(result, method, parameter, order);

        // step 3. call setup method.
        result.add(InstructionCreator.createInvokeStaticStart(builder));

        return result;
    }

    /**
     * Only for ExternalCallNamingParameter does a naming N become N followed by "+" and the type
     * id; every other type gets N unchanged.
     */
    private String getInternalNaming(ClassWrapper cw, MethodNode method)
    {
        StringBuilder methodNaming = new StringBuilder();

        // step 1. naming.
        methodNaming.append(InstructionCreator.naming(cw, method));

        // step 2. marked.
        if (builder.type.getId().equals(ExternalCallNamingParameter.TYPE.getId()))
        {
            return methodNaming + "+" + builder.type.getId();
        }
        else
        {
            return methodNaming.toString();
        }
    }
}
