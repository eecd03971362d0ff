/*
 * Adds profiling hooks to a method that calls processMessage. A start hook goes before the first
 * such call and an end hook before every return. Each hook is given the locals at the first and
 * third fixed argument indices. Nothing is inserted when the method is not a target or has fewer
 * than three fixed arguments.
 */
package aries.control.bci.asm;

import aries.base.bci.AsmCommon;
import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.AbstractInsnNode;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.MethodInsnNode;
import aries.org.objectweb.asm.tree.MethodNode;

import java.util.Iterator;

public class AsmOracleEsb implements Patch {

    private final Builder builder;

    public AsmOracleEsb(Builder builder) {
        this.builder = builder;
    }

    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw) {
        return patch(mw.mn);
    }

    private boolean patch(MethodNode method) {

        if (!AsmUtility.checkTargetWithInner(method))
            return false;

        int[] localIndex = AsmUtility.getFixedArgumentIndices(method);
        // Indices 0 and 2 are read below, so at least three entries are required; a shorter array
        // returns false.
        if (localIndex.length < 3)
            return false;

        InsnList instructions = method.instructions;

        // Insert the start hook only before the first processMessage call.
        boolean beforeFirstCall = true;
        Iterator<AbstractInsnNode> iterator = instructions.iterator();
        while (iterator.hasNext()) {
            AbstractInsnNode insnNode = iterator.next();
            if (beforeFirstCall && insnNode instanceof MethodInsnNode) {
                String calledMethod = AsmCommon.whatCalledMethod((MethodInsnNode) insnNode);
                if ("processMessage".equals(calledMethod)) {
                    // Example: indices {1, 2, 3} give start code that loads slots 1 and 3 before
                    // calling the start hook.
                    InsnList patchAfter = makeStart(localIndex[0], localIndex[2]);
                    instructions.insertBefore(insnNode, patchAfter);
                    beforeFirstCall = false;
                }
            }
            // Every return gets an end hook, including returns reached before any processMessage
            // call and returns in methods with no such call.
            if (AsmUtility.isReturnNode(insnNode))
                instructions.insertBefore(insnNode, makeEnd(localIndex[0], localIndex[2]));
        }

        return true;
    }

    private InsnList makeStart(int firstIndex, int secondIndex) {
        // A -1 index makes both builders return an empty list, so that site is left unchanged
        // while the rest of the method is still patched.
        if (anyAbsent(firstIndex, secondIndex))
            return new InsnList();

        InsnList result = new InsnList();
        result.add(AsmUtility.createALOAD(firstIndex));
        result.add(AsmUtility.createALOAD(secondIndex));
        result.add(InstructionCreator.createInvokeStaticStart(builder));
        return result;
    }

    private InsnList makeEnd(int thisIndex, int secondIndex) {
        if (anyAbsent(thisIndex, secondIndex))
            return new InsnList();

        InsnList result = new InsnList();
        result.add(AsmUtility.createALOAD(thisIndex));
        result.add(AsmUtility.createALOAD(secondIndex));
        result.add(InstructionCreator.createInvokeStaticEnd(builder));
        return result;
    }

    private boolean anyAbsent(int index1, int index2) {
        return index1 == -1 || index2 == -1;
    }

}
