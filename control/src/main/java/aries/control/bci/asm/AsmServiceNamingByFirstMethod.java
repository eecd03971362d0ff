/*
 * Names a method after the first method call in its body. It inserts, at the very start, a call to
 * the builder's start hook with the hash of that name and the name itself. The public entry
 * filters with checkTargetWithInner, then the private patch scans until the first METHOD_INSN.
 * When the body has no such instruction nothing is inserted, yet true is still returned.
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
import aries.org.objectweb.asm.tree.MethodInsnNode;
import aries.org.objectweb.asm.tree.MethodNode;
import aries.util.HashUtil;

import java.util.Iterator;

public class AsmServiceNamingByFirstMethod implements Patch {
    private final Builder builder;

    public AsmServiceNamingByFirstMethod(Builder builder) {
        this.builder = builder;
    }


    public boolean patch(final ClassWrapper cw, final MethodWrapper mw) {
        if (!AsmUtility.checkTargetWithInner(mw.mn))
            return false;
        return patch(cw.getClassName(), mw.mn);
    }


    private boolean patch(String className, MethodNode mn) {
        final InsnList instructions = mn.instructions;
        final Iterator iterator = instructions.iterator();

        while (iterator.hasNext()) {
            final AbstractInsnNode insnNode = (AbstractInsnNode) iterator.next();
            if (insnNode.getType() == AbstractInsnNode.METHOD_INSN) {
                // Inserting before getFirst, not before the found call, makes the hook run ahead
                // of all original code; break limits this to one insertion.
                instructions.insertBefore(instructions.getFirst(), makeStartCode(className, mn, namingOrNull(insnNode)));
                break;
            }
        }
        return true;
    }

    private String namingOrNull(AbstractInsnNode insnNode) {
        if (insnNode instanceof MethodInsnNode) {
            MethodInsnNode methodInsnNode = (MethodInsnNode) insnNode;
            return methodInsnNode.owner.replace('/', '.') + '.' + methodInsnNode.name + methodInsnNode.desc;
        }
        return null;
    }


    private InsnList makeStartCode(String className, MethodNode mn, String naming) {
        String descriptor = naming;
        // When no name was derived, this method's own class, name and descriptor are used.
        if (descriptor == null) {
            descriptor = className + '.' + mn.name + mn.desc;
        }

        InsnList result = new InsnList();
        result.add(AsmUtility.createPushNode(HashUtil.hash(descriptor)));
        result.add(AsmUtility.createPushNode(descriptor));
        result.add(InstructionCreator.createInvokeStaticStart(builder));

        return result;
    }
}
