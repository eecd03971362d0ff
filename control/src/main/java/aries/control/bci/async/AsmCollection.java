/*
 * Instruments collection insertion methods. patch(byte[]) parses the class and picks each method
 * that PointCutValidator accepts for the names add or addElement. For each one it prepends a call
 * that hands the receiver to the builder's static start method, then writes the class back to
 * bytes. patch(ClassWrapper, MethodNode) does the insertion and logging, so it can also be called
 * for a single method.
 */
package aries.control.bci.async;

import aries.base.bci.InstructionCreator;
import aries.base.log.Logger;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.MethodNode;

public class AsmCollection implements Patch {

	private final Builder builder;

	public AsmCollection(Builder builder) {
		this.builder = builder;
	}

	@Override
	public byte[] patch(final byte[] classfileBuffer) {
		ClassWrapper cw = AsmUtility.parse(classfileBuffer);
		for (MethodWrapper mw : cw.methodWrappers) {
			if (PointCutValidator.validation(cw, mw, new String[] { "add", "addElement" })) {
				patch(cw, mw.mn);
			}
		}
		return AsmUtility.toBytes(cw);
	}

	public void patch(ClassWrapper clazz, MethodNode method) {
		if (!AsmUtility.checkTargetWithInner(method)) {
			return;
		}
		InsnList instructions = method.instructions;
		// The call goes ahead of the first instruction, so it runs on each entry before the
		// original body touches anything.
		instructions.insertBefore(instructions.getFirst(), start());
		Logger.info("I002", "BCI Collection " + clazz.getClassName() + ", " + method.name + method.desc, (byte) 1);
	}

	private InsnList start() {
		InsnList result = new InsnList();
		// Slot 0 is the receiver only in an instance method; the start call consumes this one
		// reference from the stack.
		result.add(AsmUtility.createALOAD(0));
		result.add(InstructionCreator.createInvokeStaticStart(builder));
		return result;
	}
}
