/*
 * Calls a start hook near the head of a method, passing the method's first int argument. Methods
 * without an int argument are not patched.
 */
package aries.control.bci.asm;

import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.InsnList;

public class AsmHttpServletResponse implements Patch {

    private final Builder builder;

    public AsmHttpServletResponse(Builder builder) {
        this.builder = builder;
    }

    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw) {
    	int errorCodeParameterIndex = AsmUtility.findFirstArgumentTypes(mw.mn, "I");
    	if (errorCodeParameterIndex == -1) {
    		return false;
		}
        return patch(errorCodeParameterIndex, mw);
    }

    private boolean patch(int errorCodeParameterIndex, MethodWrapper mw) {
        InsnList result = new InsnList();
        result.add(AsmUtility.createILOAD(errorCodeParameterIndex));
        result.add(InstructionCreator.createInvokeStaticStart(builder));
        // ASM's InsnList.insert places the list after the given node, so the hook follows the
        // method's first instruction rather than preceding it.
        mw.mn.instructions.insert(mw.mn.instructions.getFirst(), result);
        return true;
    }
}
