/*
 * Hooks methods of a socket class by name. patch(byte[], String) parses the bytes and runs
 * patch(MethodNode) on each method named targetMethod that HookingUtils.isOverMethodBytes does not
 * flag, then serializes the class. Before every return it calls the static className.methodName
 * with the receiver. The constructor builds that hook's descriptor from methodName and the stream
 * type target.
 */
package aries.control.bci.async;

import aries.control.bci.asm.util.HookingUtils;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.AbstractInsnNode;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.MethodNode;

import java.util.Iterator;

public class AsmSocketStream {

	private final String signature;
	private final String className;
	private final String methodName;

	public AsmSocketStream(String target, String className, String methodName) {
		// For close, the hook takes only the socket and returns nothing. Otherwise, with target
		// Ljava/io/InputStream; the descriptor is
		// (Ljava/io/InputStream;Ljava/net/Socket;)Ljava/io/InputStream;. At a return carrying a
		// stream, that value lies under the pushed receiver and becomes the first argument, and
		// the hook's result replaces it as the returned value.
		signature = methodName.equals("close") 
			? "(Ljava/net/Socket;)V"
			: "(" + target + "Ljava/net/Socket;)" + target;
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
			instructions.insertBefore(insnNode, stopCode());
		}
	}

	private InsnList stopCode() {
		InsnList result = new InsnList();
		result.add(AsmUtility.createALOAD(0));
		result.add(AsmUtility.createINVOKESTATIC(className, methodName, signature));
		return result;
	}

	private ClassWrapper patchOrNull(ClassWrapper clazz, String targetMethod) {
		if (clazz == null) {
			return null;
		}
		for (MethodWrapper mw : clazz.methodWrappers) {
			// Both conditions must hold: methods with another name, or flagged ones, are left as
			// they are.
			if (!HookingUtils.isOverMethodBytes(className, mw) && mw.mn.name.equals(targetMethod)) {
				patch(mw.mn);
			}
		}
		return clazz;
	}

	public byte[] patch(byte[] classfileBuffer, String targetMethod) {
		return AsmUtility.toBytes(patchOrNull(AsmUtility.parse(classfileBuffer),targetMethod));
	}
}
