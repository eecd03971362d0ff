/*
 * At every return of an accepted method, reads the function name from the receiver and passes it
 * to the builder's static start method. patch(ClassWrapper, MethodWrapper) returns false when
 * AsmUtility.checkTarget rejects the method.
 */
package aries.control.bci.async;

import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.LabelNode;
import aries.org.objectweb.asm.tree.MethodNode;

public class AsmSap implements Patch {

	private final Builder builder;

	public AsmSap(Builder builder) {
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

		InstructionCreator.insertBefore(method.instructions, newStart);
		InstructionCreator.insertBeforeAllReturnInstrument(method.instructions, this::makeStartCode);
		return true;
	}

	private InsnList makeStartCode() {
		InsnList result = new InsnList();
		result.add(AsmUtility.createALOAD(0));
		// INVOKEVIRTUAL on AbapFunction needs slot 0 to hold that type, so this fits instance
		// methods of that class or its subclasses.
		result.add(AsmUtility.createINVOKEVIRTUAL("com/sap/conn/jco/rt/AbapFunction", "getName", "()Ljava/lang/String;"));
		result.add(InstructionCreator.createInvokeStaticStart(builder));
		return result;
	}

}
