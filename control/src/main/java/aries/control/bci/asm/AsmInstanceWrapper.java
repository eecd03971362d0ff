/*
 * Rewrites every return in methods whose name equals the builder's target, so that they return
 * what a static end method of the configured type produces.
 */
package aries.control.bci.asm;

import aries.base.bci.InstructionCreator;
import aries.control.bci.IBuilder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.MethodNode;

public class AsmInstanceWrapper implements Patch {

	private final Builder builder;

	
	public AsmInstanceWrapper(Builder builder) {
		this.builder = builder;
	}

	/**
	 * Holds the target method name and the IType that supplies the end method's class, name and
	 * descriptor. build creates the patch from this builder.
	 */
	public static class Builder implements IBuilder<AsmInstanceWrapper> {

		final private String target;
		final private IType type;


		public Builder(String target, IType type) {
			this.target = target;
			this.type = type;
		}

		@Override
		public AsmInstanceWrapper build() {
			return new AsmInstanceWrapper(this);
		}
	}

	@Override
	public boolean patch(ClassWrapper cw, MethodWrapper mw) {
		// Only the name is compared, so every overload with that name is patched regardless of its
		// descriptor.
		if(builder.target.equals(mw.mn.name)) {
			return patch(mw.mn);
		}
		return false;
	}

	private boolean patch(MethodNode method) {
		// before each return, call the end hook and return its result instead
		InstructionCreator.insertBeforeAllReturnInstrument(method.instructions, () -> {
			InsnList result = new InsnList();
			result.add(AsmUtility.createINVOKESTATIC(builder.type.getClassName(), builder.type.end(), builder.type.endDescriptor()));
			// The added ARETURN exits before the original return instruction, which is then never
			// reached.
			result.add(AsmUtility.createARETURN());
			return result;
		});
		return true;
	}
}
