/*
 * Instruments map put methods. patch(byte[]) parses the class, sends each method that
 * PointCutValidator accepts for the name put to patch(ClassWrapper, MethodNode), and serializes
 * the result. When AsmUtility.checkTargetWithInner accepts a method, that call prepends code
 * passing the receiver to the builder's static start method. It then logs the class, name and
 * descriptor.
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

public class AsmMap implements Patch {

	private final Builder builder;

	public AsmMap(Builder builder) {
		this.builder = builder;
	}

	@Override
	public byte[] patch(final byte[] classfileBuffer) {
		ClassWrapper cw = AsmUtility.parse(classfileBuffer);
		for (MethodWrapper mw : cw.methodWrappers) {
			if (PointCutValidator.validation(cw, mw, "put")) {
				patch(cw, mw.mn);
			}
		}
		return AsmUtility.toBytes(cw);
	}

	public void patch(ClassWrapper cw, MethodNode mn) {
		// A rejected method is neither changed nor logged.
		if (!AsmUtility.checkTargetWithInner(mn)) {
			return;
		}

		InsnList body = mn.instructions;

		/* 寄生するコード */
		body.insertBefore(body.getFirst(), start());
		Logger.info("I002", String.format("BCI Map %s, %s%s", cw.getClassName(), mn.name, mn.desc), (byte) 1);
	}

	/**
	 * 開始処理。<br>
	 * レシーバ(this)を開始メソッドに渡す。
	 *
	 * @return パッチ部分のInsnList
	 */
	private InsnList start() {
		InsnList result = new InsnList();
		result.add(AsmUtility.createALOAD(0));
		result.add(InstructionCreator.createInvokeStaticStart(builder));
		return result;
	}
}
