package aries.control.bci.asm.util;

import aries.base.bci.InstructionCreator;
import aries.org.objectweb.asm.Opcodes;
import aries.org.objectweb.asm.Type;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.InsnNode;
import aries.org.objectweb.asm.tree.JumpInsnNode;
import aries.org.objectweb.asm.tree.LabelNode;
import aries.org.objectweb.asm.tree.LocalVariableNode;
import aries.org.objectweb.asm.tree.MethodNode;
import aries.org.objectweb.asm.tree.TryCatchBlockNode;
import aries.org.objectweb.asm.tree.VarInsnNode;

public class JsrRetTryCatchWrapper implements TryCatchWrapper {

	// Wraps the whole method body in a catch-all block whose handler stores the
	// throwable, calls the catch block instructions as a JSR/RET subroutine and
	// rethrows it.
	@Override
	public void wrapThrowableAndPropagate(MethodNode target, LocalVariableNode exception,
			String jsrReturnAddressNameIfNeed, CatchBlockInstructionFactory catchBlockInstructionFactory) {

		// new try-catch block including catch block
		LabelNode start0 = new LabelNode();
		LabelNode end0 = new LabelNode();
		LabelNode start0end = new LabelNode();
		LabelNode handler0 = new LabelNode();
		LabelNode trycatch0end = new LabelNode();

		// modify local variable range
		exception.start = start0;
		exception.end = trycatch0end;

		// Holds the return address pushed by JSR; it is declared as Object and is live only inside
		// the subroutine (end0 to trycatch0end).
		LocalVariableNode pc = AsmUtility.addNewLocalVariable(target, jsrReturnAddressNameIfNeed,
				Type.getType(Object.class), end0, trycatch0end);

		target.tryCatchBlocks.add(new TryCatchBlockNode(start0, start0end, handler0, null));

		InsnList l = target.instructions;

		// insert new try(start) before try(current)
		InstructionCreator.insertBefore(l, start0);
		// add catch block for new try-catch block
		l.add(handler0);
		// catch(Throwable t) { T t; }
		l.add(AsmUtility.createASTORE(exception));

		// insert new try(end)
		l.add(start0end);

		// jsr {{new catch block}}
		l.add(new JumpInsnNode(Opcodes.JSR, end0));

		l.add(AsmUtility.createALOAD(exception));
		l.add(new InsnNode(Opcodes.ATHROW));

		// [new catch block]
		l.add(end0);
		l.add(AsmUtility.createASTORE(pc));

		// catch block
		l.add(catchBlockInstructionFactory.create(exception));

		// RET takes the local's index, not the node.
		l.add(new VarInsnNode(Opcodes.RET, pc.index));

		l.add(trycatch0end);
	}

}
