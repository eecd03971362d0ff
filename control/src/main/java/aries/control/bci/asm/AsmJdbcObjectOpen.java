/*
 * Instruments constructors that pass checkTargetWithInner and the pointcut's constructor check,
 * inserting objectOpen code before every return. That code uses the field obtained for the
 * builder's target.
 */
package aries.control.bci.asm;

import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.AbstractInsnNode;
import aries.org.objectweb.asm.tree.FieldNode;
import aries.org.objectweb.asm.tree.InsnList;

import java.util.Iterator;

public class AsmJdbcObjectOpen implements Patch {
    private final Builder builder;

    public AsmJdbcObjectOpen(Builder builder) {
        this.builder = builder;
    }

    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw) {
    	if (AsmUtility.checkTargetWithInner(mw.mn) && PointCutValidator.validateConstructor(cw, mw)) {
    		return patch0(cw, mw);
		}
    	return false;
    }

    private boolean patch0(ClassWrapper cw, MethodWrapper mw) {
        // The field is obtained once and shared by every inserted block.
        FieldNode field = AsmUtility.ensureField(cw, builder.getTarget());
        InsnList instructions = mw.mn.instructions;
    	Iterator<AbstractInsnNode> iterator = instructions.iterator();
    	while (iterator.hasNext()) {
    		AbstractInsnNode instruction = iterator.next();
    		// insert the open hook before every return
    		if (AsmUtility.isReturnNode(instruction)) {
    			// The inserted nodes land before the current node, which the iterator has already
    			// passed, so they are not visited again. objectOpen is called once per return to
    			// get a fresh list.
    			instructions.insertBefore(instruction, InstructionCreator.objectOpen(builder, cw, field));
    		}
    	}
        return true;
    }

}
