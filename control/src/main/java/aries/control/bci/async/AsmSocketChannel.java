/*
 * Wraps each connect method that PointCutValidator accepts in a start/end pair. On entry, the
 * receiver and first argument go to builder.type's start method, and its result is kept in a new
 * Object local. On exit, the end method receives that local plus either null after a normal return
 * or the thrown Throwable, which the try/catch then rethrows. The order of steps in
 * patch(MethodNode) decides which code the try/catch covers.
 */
package aries.control.bci.async;

import aries.base.bci.AsmCommon;
import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.LabelNode;
import aries.org.objectweb.asm.tree.LocalVariableNode;
import aries.org.objectweb.asm.tree.MethodNode;

public class AsmSocketChannel implements Patch {

	private final Builder builder;

	public AsmSocketChannel(Builder builder) {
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
		LabelNode newStart = new LabelNode();
		LabelNode newEnd = new LabelNode();

		// The new local is scoped from newStart to newEnd; both labels are put into the list at
		// the end of this method.
		LocalVariableNode stat = AsmUtility.addNewLocalVariable(
				method,
				InstructionCreator.getLVNameTraceStat(builder.type.getId()),
				AsmCommon.OBJECT_CLASS_TYPE,
				newStart,
				newEnd);

		// Return hooks go in before the try/catch is built, so the handler added next gets none of
		// them; on that path end is called from the handler with the exception instead.
		InstructionCreator.insertBeforeAllReturnInstrument(method.instructions, () -> {
			InsnList result = new InsnList();
			result.add(AsmUtility.createALOAD(stat.index));
			result.add(AsmUtility.createACONST_NULL());
			result.add(AsmUtility.createINVOKESTATIC(builder.type.getClassName(), builder.type.end(), builder.type.endDescriptor()));
			return result;
		});

		InstructionCreator.wrapTryCatchThrowableAndPropagate(
				method,
				InstructionCreator.getLVNameExceptionHandler(builder.type.getId()),
				InstructionCreator.getLVNameJsrReturnAddress(builder.type.getId()),
				exception -> {
					InsnList result = new InsnList();
					result.add(AsmUtility.createALOAD(stat));
					result.add(AsmUtility.createALOAD(exception));
					result.add(AsmUtility.createINVOKESTATIC(builder.type.getClassName(), builder.type.end(), builder.type.endDescriptor()));
					return result;
				});

		// Each insertBefore below puts its code at the head of the list, so they take effect in
		// reverse. The final order is newStart, the start code, originalStart, then the wrapped
		// body, which places the start call ahead of the code the wrap saw.
		LabelNode originalStart = new LabelNode();

		InstructionCreator.insertBefore(method.instructions, originalStart);
		InstructionCreator.insertBefore(method.instructions, makeStartCode(stat));
		InstructionCreator.insertBefore(method.instructions, newStart);
		method.instructions.add(newEnd);
	}

	private InsnList makeStartCode(LocalVariableNode stat) {
		InsnList result = new InsnList();
		result.add(AsmUtility.createALOAD(0));
		// Slot 1 is the first argument of an instance method; together with the receiver it is
		// what start receives, and start's result is stored in stat.
		result.add(AsmUtility.createALOAD(1));
		result.add(AsmUtility.createINVOKESTATIC(builder.type.getClassName(), builder.type.start(), builder.type.startDescriptor()));
		result.add(AsmUtility.createASTORE(stat));
		return result;
	}
}
