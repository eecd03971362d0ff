/*
 * Hooks the constructors FileInputStream(File) and FileOutputStream(File, boolean). Before every
 * return of such a constructor it calls the static method className.methodName with the new stream
 * and the file argument. patch(MethodNode) scans the descriptor for the first String or File
 * parameter and maps its position to a local slot through AsmUtility.getFixedArgumentIndices. It
 * leaves the method unchanged when neither type appears.
 */
package aries.control.bci.async;

import aries.control.bci.CodePatchExecutor;
import aries.org.objectweb.asm.Type;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.tree.AbstractInsnNode;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.MethodNode;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;

public class AsmFileOpen {

	private static final String signature = "(Ljava/lang/Object;Ljava/lang/Object;)V";
	private final String className;
	private final String methodName;

	public AsmFileOpen(String className, String methodName) {
		this.className = className;
		this.methodName = methodName;
	}

	private void patch(MethodNode method) {
		if (!AsmUtility.checkTargetWithInner(method)) {
			return;
		}
		// Zero means not found. A found position is stored as i + 1, so it is never zero and
		// selects entry i + 1 of the slot table.
		int strIdx = 0;
		int fileIdx = 0;
		Type[] argTypes = Type.getArgumentTypes(method.desc);
		for (int i = 0; i < argTypes.length; i++) {
			if ("Ljava/lang/String;".equals(argTypes[i].getDescriptor())) {
				strIdx = i + 1;
				// Only the first String or File argument counts; the loop stops at whichever comes
				// first.
				break;
			} else if ("Ljava/io/File;".equals(argTypes[i].getDescriptor())) {
				fileIdx = i + 1;
				break;
			}
		}

		if (strIdx == 0 && fileIdx == 0) {
			return;
		}
		int[] localIndex = AsmUtility.getFixedArgumentIndices(method);
		InsnList instructions = method.instructions;
		Iterator iterator = instructions.iterator();
		while (iterator.hasNext()) {
			AbstractInsnNode insnNode = (AbstractInsnNode) iterator.next();
			if (!AsmUtility.isReturnNode(insnNode)) {
				continue;
			}
			// For (Ljava/io/File;Z)V, argument 0 is the File, so fileIdx becomes 1 and the hook
			// loads localIndex[1] while strIdx stays 0.
			instructions.insertBefore(insnNode, makeStopCode(strIdx > 0 ? localIndex[strIdx] : localIndex[fileIdx]));
		}
	}

	private InsnList makeStopCode(int file) {
		InsnList result = new InsnList();
		// Slot 0 is the stream under construction; at a return of <init> its superclass
		// constructor has already completed.
		result.add(AsmUtility.createALOAD(0));
		result.add(AsmUtility.createALOAD(file));
		result.add(AsmUtility.createINVOKESTATIC(className, methodName, signature));
		return result;
	}

	public byte[] patch(Class<?> clazz, byte[] classfileBuffer) {
		return CodePatchExecutor.patch(classfileBuffer, methodWrapper -> {
			if (FileInputStream.class == clazz && "(Ljava/io/File;)V".equals(methodWrapper.mn.desc)) {
				patch(methodWrapper.mn);
			}
			if (FileOutputStream.class == clazz && "(Ljava/io/File;Z)V".equals(methodWrapper.mn.desc)) {
				patch(methodWrapper.mn);
			}
		}, className, "<init>");
	}
}
