/*
 * Replaces each static field access to AbSysInfo.programName in an accepted method with a call to
 * the builder's static start method. It returns true when AsmUtility.checkTarget lets the method
 * through. A fresh label is first placed in the list, and every other instruction stays as it was.
 */
package aries.control.bci.async;

import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.AbstractInsnNode;
import aries.org.objectweb.asm.tree.FieldInsnNode;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.LabelNode;
import aries.org.objectweb.asm.tree.MethodNode;

import java.util.Iterator;

public class AsmSapProgramName implements Patch {

	private final Builder builder;

	public AsmSapProgramName(Builder builder) {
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
		LabelNode newStart = new LabelNode();

		InsnList instructions = method.instructions;
		InstructionCreator.insertBefore(instructions, newStart);

		Iterator iterator = instructions.iterator();
		while (iterator.hasNext()) {
			AbstractInsnNode insnNode = (AbstractInsnNode) iterator.next();
			if (!AsmUtility.isStaticField(insnNode)) {
				continue;
			}
			if (insnNode instanceof FieldInsnNode) {
				FieldInsnNode field = (FieldInsnNode) insnNode;
				if (field.owner.equals("com/sap/conn/rfc/engine/AbSysInfo") && field.name.equals("programName")) {
					// The invoke takes the field access's place, so to verify, the start method
					// must have the same stack effect; for a read, that means taking nothing and
					// pushing a value of the field's type.
					instructions.set(insnNode, InstructionCreator.createInvokeStaticStart(builder));
				}
			}
		}
		return true;
	}
}
