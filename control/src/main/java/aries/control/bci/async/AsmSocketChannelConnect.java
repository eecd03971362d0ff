/*
 * For each connect method that PointCutValidator accepts and AsmUtility.checkTarget lets through,
 * inserts a call before every return that passes the receiver and the first argument to the
 * builder's static start method. No code is added on entry or on an exception path, so the hook
 * runs only when connect returns normally.
 */
package aries.control.bci.async;

import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.AbstractInsnNode;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.MethodNode;

import java.util.Iterator;

public class AsmSocketChannelConnect implements Patch {

	private final Builder builder;

	public AsmSocketChannelConnect(Builder builder) {
		this.builder = builder;
	}

	@Override
	public byte[] patch(final byte[] classfileBuffer) {
		ClassWrapper clazz = AsmUtility.parse(classfileBuffer);
		for (MethodWrapper methodWrapper : clazz.methodWrappers) {
			if (PointCutValidator.validation(clazz, methodWrapper, new String[] { "connect" })) {
				patch(methodWrapper.mn);
			}
		}
		return AsmUtility.toBytes(clazz);
	}

	private void patch(MethodNode method) {
		if (!AsmUtility.checkTarget(method)) {
			return;
		}

		InsnList instructions = method.instructions;
		Iterator iterator = instructions.iterator();
		while (iterator.hasNext()) {
			AbstractInsnNode insnNode = (AbstractInsnNode) iterator.next();
			if (!AsmUtility.isReturnNode(insnNode)) {
				continue;
			}
			instructions.insertBefore(insnNode, stopCode());
		}
	}

	private InsnList stopCode() {
		InsnList result = new InsnList();
		result.add(AsmUtility.createALOAD(0));
		// Slot 1 is read at the exit, so if the method stores into that slot before returning, the
		// hook sees the new value rather than the argument passed in.
		result.add(AsmUtility.createALOAD(1));
		result.add(InstructionCreator.createInvokeStaticStart(builder));
		return result;
	}
}
