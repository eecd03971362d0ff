/*
 * Instruments constructors only. At each put-field site that
 * InstructionCreator.insertBeforePutFieldInstrument selects, it inserts code that passes this to
 * the builder's static end hook. Methods other than <init> are reported as not patched.
 */
package aries.control.bci.asm;

import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.MethodNode;

public class AsmCallableWrapper implements Patch {
    private final Builder builder;

    public AsmCallableWrapper(Builder builder) {
        this.builder = builder;
    }

    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw) {
        if (!"<init>".equals(mw.mn.name)) return false;
        return patch(mw.mn);
    }

    private boolean patch(MethodNode method) {
        // The supplier builds a new list for each insertion point, since one InsnList cannot be
        // inserted at several places.
        InstructionCreator.insertBeforePutFieldInstrument(method.instructions, () -> {
            InsnList result = new InsnList();
            result.add(AsmUtility.createALOAD(0));
            result.add(InstructionCreator.createInvokeStaticEnd(builder));
            return result;
        });
        return true;
    }
}
