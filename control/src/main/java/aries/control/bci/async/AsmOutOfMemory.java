/*
 * Records in a static field that an instance of the patched class was constructed. Before every
 * return of each constructor it stores the constant 1 into the field that builder.type names on
 * the class builder.getClassName(). patch(byte[]) skips methods that
 * HookingUtils.isOverMethodBytes flags for that class and leaves non-constructors untouched. It
 * then writes the class back to bytes.
 */
package aries.control.bci.async;

import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.control.bci.asm.util.HookingUtils;
import aries.org.objectweb.asm.Opcodes;
import aries.org.objectweb.asm.Type;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.AbstractInsnNode;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.InsnNode;
import aries.org.objectweb.asm.tree.MethodNode;

import java.util.Iterator;

public class AsmOutOfMemory implements Patch {

	private final Builder builder;

	public AsmOutOfMemory(Builder builder) {
		this.builder = builder;
	}

	@Override
	public byte[] patch(byte[] classfileBuffer) {
		ClassWrapper cw = AsmUtility.parse(classfileBuffer);
		for (MethodWrapper mw : cw.methodWrappers) {
			if (HookingUtils.isOverMethodBytes(builder.getClassName(), mw)) {
				continue;
			}
			// Only constructors get the store, so the field is set each time a construction
			// reaches a normal return.
			if ("<init>".equals(mw.mn.name)) {
				patch(mw.mn);
			}
		}
		return AsmUtility.toBytes(cw);

	}

	private void patch(MethodNode method) {
		if (!AsmUtility.checkTargetWithInner(method)) {
			return;
		}

		/* 寄生するコード */
		InsnList insnList = method.instructions;
		Iterator iterator = insnList.iterator();
		while (iterator.hasNext()) {
			AbstractInsnNode insnNode = (AbstractInsnNode) iterator.next();
			if (AsmUtility.isReturnNode(insnNode)) {
				insnList.insertBefore(insnNode, generateCode());
			}
		}
	}

	private InsnList generateCode() {
		InsnList result = new InsnList();
		// ICONST_1 pushes an int, so the field descriptor from builder.type must be an int-sized
		// type such as int or boolean for PUTSTATIC to verify. Repeated stores leave the field at
		// 1.
		result.add(new InsnNode(Opcodes.ICONST_1));
		result.add(AsmUtility.createPUTSTATIC(Type.getType(AsmUtility.toClassDesc(builder.getClassName())), builder.type.fieldName(), builder.type.fieldDescriptor()));
		return result;
	}

}
