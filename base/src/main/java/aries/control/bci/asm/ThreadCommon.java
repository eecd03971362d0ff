/*
 * Shared base for the thread patches. It wraps the first run method in a handler that calls the
 * type's end hook with this and the caught value. It also builds the call to the type's start hook
 * with this and a given local slot.
 */
package aries.control.bci.asm;

import aries.base.bci.InstructionCreator;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.util.HookingUtils;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.MethodNode;

public class ThreadCommon implements Patch
{
    private static final String RUN_METHOD = "run";

    /**
     * Only the first run method not flagged by HookingUtils.isOverMethodBytes is patched, whatever
     * its descriptor; returns false if there is none.
     */
    public boolean patch(ClassWrapper classWrapper, String id, IType type)
    {
        for (MethodWrapper mw : classWrapper.methodWrappers)
        {
            if (HookingUtils.isOverMethodBytes(type.getClassName(), mw))
            {
                continue;
            }

            if (RUN_METHOD.equals(mw.mn.name))
            {
                return patchRun(mw.mn, id, type);
            }
        }

        return false;
    }

    protected boolean patchRun(MethodNode method, String id, IType type)
    {
        if (!AsmUtility.checkTarget(method))
        {
            return false;
        }

        // The lambda receives the local holding the caught value. It is loaded after this, so the
        // static end hook on the type's class takes two references, per endDescriptor.
        InstructionCreator.wrapTryCatchThrowableAndPropagate(method, InstructionCreator.getLVNameExceptionHandler(id),
                InstructionCreator.getLVNameJsrReturnAddress(id),
                exception ->
                {
                    // add code in 'finally' block
                    InsnList result = new InsnList();
                    result.add(AsmUtility.createALOAD(0));
                    result.add(AsmUtility.createALOAD(exception.index));
                    result.add(AsmUtility.createINVOKESTATIC(type.getClassName(), type.end(), type.endDescriptor()));
                    return result;
                });
        return true;
    }

    /**
     * Pushes this and the local at slot thread, then calls the static start hook on the type's
     * class, which takes those two references.
     */
    protected InsnList generateInstructions(int thread, IType type)
    {
        InsnList instructions = new InsnList();
        instructions.add(AsmUtility.createALOAD(0));
        instructions.add(AsmUtility.createALOAD(thread));
        instructions.add(AsmUtility.createINVOKESTATIC(type.getClassName(), type.start(), type.startDescriptor()));
        return instructions;
    }
}
