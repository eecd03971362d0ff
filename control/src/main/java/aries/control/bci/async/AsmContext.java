/*
 * Adds an exit hook to a method that takes exactly one String argument. Before every return
 * instruction it loads two local slots and calls the builder's static start method.
 * patch(ClassWrapper, MethodWrapper) returns false when AsmUtility.checkTargetWithLookup or the
 * argument check rejects the method, and true once the hooks are inserted.
 */
package aries.control.bci.async;

import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.org.objectweb.asm.Type;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.AbstractInsnNode;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.MethodNode;

import java.util.Iterator;

public class AsmContext implements Patch {

	private final Builder builder;

	public AsmContext(Builder builder) {
		this.builder = builder;
	}

	@Override
	public boolean patch(ClassWrapper cw, MethodWrapper mw) {
		if (!AsmUtility.checkTargetWithLookup(mw.mn)) {
			return false;
		}
		return patch(mw.mn);
	}

	private boolean patch(MethodNode method) {
		Type[] types = Type.getArgumentTypes(method.desc);
		// For (Ljava/lang/String;)Ljava/lang/Object; types has one String entry and patching goes
		// on; (Ljava/lang/String;I)V has two entries and is left unchanged.
		if (types.length != 1 || !"Ljava/lang/String;".equals(types[0].getDescriptor())) {
			return false;
		}
		int[] localIndex = AsmUtility.getFixedArgumentIndices(method);
		InsnList instructions = method.instructions;
		Iterator iterator = instructions.iterator();
		// Code is inserted ahead of the node just returned by the iterator, so the new
		// instructions are not visited again and each return gets one hook.
		while (iterator.hasNext()) {
			AbstractInsnNode insnNode = (AbstractInsnNode) iterator.next();
			if (AsmUtility.isReturnNode(insnNode)) {
				// Entries 0 and 1 of the table from getFixedArgumentIndices are loaded in that
				// order and become the two values passed to the start call.
				instructions.insertBefore(insnNode, captureReturn(localIndex[0], localIndex[1]));
			}
		}
		return true;
	}

	private InsnList captureReturn(int firstIndex, int secondIndex) {
		InsnList result = new InsnList();
		result.add(AsmUtility.createALOAD(firstIndex));
		result.add(AsmUtility.createALOAD(secondIndex));
		result.add(InstructionCreator.createInvokeStaticStart(builder));
		return result;
	}
}
