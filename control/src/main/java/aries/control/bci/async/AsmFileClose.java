/*
 * Hooks the close method of FileInputStream and FileOutputStream. patch(Class, byte[]) hands the
 * class bytes to CodePatchExecutor with a callback, and the callback edits a method only when the
 * class being loaded is one of those two. The edit puts a call before every return to the static
 * method className.methodName, passing the stream object as its single Object argument.
 */
package aries.control.bci.async;

import aries.control.bci.CodePatchExecutor;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.tree.AbstractInsnNode;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.MethodNode;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;

public class AsmFileClose {

	/**
	 * One Object argument and no result, so the hook leaves the stack as it was before the return.
	 */
	private static final String signature = "(Ljava/lang/Object;)V";
	private final String className;
	private final String methodName;

	public AsmFileClose(String className, String methodName) {
		this.className = className;
		this.methodName = methodName;
	}

	public void patch(MethodNode method) {
		if (!AsmUtility.checkTargetWithInner(method)) {
			return;
		}
		InsnList instructions = method.instructions;
		Iterator iterator = instructions.iterator();
		while (iterator.hasNext()) {
			AbstractInsnNode insnNode = (AbstractInsnNode) iterator.next();
			if (!AsmUtility.isReturnNode(insnNode)) {
				continue;
			}
			instructions.insertBefore(insnNode, makeStopCode());
		}
	}

	private InsnList makeStopCode() {
		InsnList result = new InsnList();
		result.add(AsmUtility.createALOAD(0));
		result.add(AsmUtility.createINVOKESTATIC(className, methodName, signature));
		return result;
	}

	public byte[] patch(Class<?> clazz, byte[] classfileBuffer) {
		return CodePatchExecutor.patch(classfileBuffer, methodWrapper -> {
			// The comparison is by Class identity, so subclasses of the two streams are not
			// patched here.
			if (FileInputStream.class == clazz || FileOutputStream.class == clazz) {
				patch(methodWrapper.mn);
			}
		}, className, "close");
	}
}
