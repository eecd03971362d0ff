/*
 * Runs the builder's start call at the end of every constructor, just before each of its return
 * instructions, passing the newly built object after naming instructions for the class and method.
 * The method name <init> is the only filter; AsmUtility.checkTarget is not consulted, and every
 * constructor is reported as patched.
 */
package aries.control.bci.asm;

import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.AbstractInsnNode;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.MethodNode;

import java.util.Iterator;

public class AsmReactiveRunnableInit implements Patch {

    private final Builder builder;

    public AsmReactiveRunnableInit(Builder builder) {
        this.builder = builder;
    }

    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw) {
        if (!"<init>".equals(mw.mn.name)) {
            return false;
        }
        return patch(cw, mw.mn);
    }

    private boolean patch(ClassWrapper clazz, MethodNode method) {
        InsnList instructions = method.instructions;
        // New nodes are inserted before the current one, behind the iterator's position, so they
        // are not visited again. A constructor with two return points gets two copies.
        for (Iterator<AbstractInsnNode> iterator = instructions.iterator(); iterator.hasNext(); ) {
            AbstractInsnNode instruction = iterator.next();
            if (AsmUtility.isReturnNode(instruction)) {
                instructions.insertBefore(instruction, createStartCode(clazz, method));
            }
        }
        return true;
    }

    private InsnList createStartCode(ClassWrapper clazz, MethodNode method) {
        InsnList instructions = InstructionCreator.createInsnListWithNaming(clazz, method, builder.isSimpleName());
        // In a constructor, slot 0 is this. At a return point the superclass or delegated
        // constructor call has already completed, so the object is initialized.
        instructions.add(AsmUtility.createALOAD(0));
        instructions.add(InstructionCreator.createInvokeStaticStart(builder));
        return instructions;
    }

}
