package aries.control.bci.asm.util;

import aries.base.bci.InstructionCreator;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.LabelNode;
import aries.org.objectweb.asm.tree.LocalVariableNode;
import aries.org.objectweb.asm.tree.MethodNode;
import aries.org.objectweb.asm.tree.TryCatchBlockNode;

public class InliningTryCatchWrapper implements TryCatchWrapper {

	// Wraps the whole method body in a catch-all block whose handler stores the
	// throwable, runs the inlined catch block instructions and rethrows it.
	@Override
	public void wrapThrowableAndPropagate(MethodNode target, LocalVariableNode exception,
			String jsrReturnAddressNameIfNeed, CatchBlockInstructionFactory catchBlockInstructionFactory) {

		// new try-catch block including catch block
		LabelNode start0 = new LabelNode();
		LabelNode end0 = new LabelNode();
		LabelNode start0end = new LabelNode();
		LabelNode handler0 = new LabelNode();

		// modify local variable range
		exception.start = handler0;
		exception.end = end0;

		// A null type makes this a catch-all. The protected range ends at start0end, before the
		// handler, so the handler code is not covered by itself.
		target.tryCatchBlocks.add(new TryCatchBlockNode(start0, start0end, handler0, null));

		InsnList l = target.instructions;

		// insert new try(start) before try(current)
		InstructionCreator.insertBefore(l, start0);
		// insert new try(end)
		l.add(start0end);

		// add catch block for new try-catch block
		l.add(handler0);
		// catch(Throwable t) { T t; }
		l.add(AsmUtility.createASTORE(exception));

		// catch block
		l.add(catchBlockInstructionFactory.create(exception));

		// throw t;
		l.add(AsmUtility.createALOAD(exception));
		l.add(AsmUtility.createATHROW());

		l.add(end0);
	}
}
