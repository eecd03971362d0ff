/*
 * Once checkTargetWithInner accepts a method, adds parameter and stat locals and end code before
 * each return. It then wraps the body in a catch-and-rethrow block and puts start code at the head
 * that stores the hook's result into stat. Unlike the custom method patch, the start code is built
 * with a false flag passed to createStartCode, and no naming list goes ahead of it.
 */
package aries.control.bci.asm;

import aries.base.bci.AsmCommon;
import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.LabelNode;
import aries.org.objectweb.asm.tree.LocalVariableNode;
import aries.org.objectweb.asm.tree.MethodNode;

public class AsmDeployWar implements Patch{

	private final Builder builder;

	public AsmDeployWar(Builder builder) {
		this.builder = builder;
	}

	@Override
	public boolean patch(ClassWrapper cw, MethodWrapper mw) {
		if (!AsmUtility.checkTargetWithInner(mw.mn)) {
			return false;
		}
		return patch(cw, mw.mn);
	}

	private boolean patch(ClassWrapper cw, MethodNode method) {
		LabelNode newStart = new LabelNode();
		LabelNode newEnd = new LabelNode();
		// add LocalVariableNodes
		LocalVariableNode parameter = AsmUtility.addNewLocalVariable(method,
				InstructionCreator.getLVNameParameter(builder.getId()), AsmCommon.PARAMETER_CLASS_TYPE, newStart, newEnd);
		// stat receives the start hook's result and is read by the end code and the catch block.
		LocalVariableNode stat = AsmUtility.addNewLocalVariable(method,
				InstructionCreator.getLVNameTraceStat(builder.getId()), AsmCommon.OBJECT_CLASS_TYPE, newStart, newEnd);

		// add the executing code to update trace information into all return
		// points
		InstructionCreator.insertBeforeAllReturnInstrument(method.instructions,
				() -> InstructionCreator.createEndCode(method, stat, newStart, newEnd, builder));

		// wrap method with try/catch
		InstructionCreator.wrapTryCatchThrowableAndPropagate(method, stat, builder);

		// add trace starting code
		LabelNode originalStart = new LabelNode();
		InstructionCreator.insertBefore(method.instructions, originalStart);
		// Although this is inserted after originalStart, it lands before it, because each
		// insertBefore places its list at the front. newStart, which is inserted next, ends up
		// first of all.
		InstructionCreator.insertBefore(method.instructions, InstructionCreator.createStartCode(cw, method, false, stat, parameter, builder));

		// create new label
		InstructionCreator.insertBefore(method.instructions, newStart);
		method.instructions.add(newEnd);
		return true;
	}

}
