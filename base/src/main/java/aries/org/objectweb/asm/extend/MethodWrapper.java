package aries.org.objectweb.asm.extend;

import aries.org.objectweb.asm.Opcodes;
import aries.org.objectweb.asm.tree.AbstractInsnNode;
import aries.org.objectweb.asm.tree.LdcInsnNode;
import aries.org.objectweb.asm.tree.LookupSwitchInsnNode;
import aries.org.objectweb.asm.tree.MethodNode;
import aries.org.objectweb.asm.tree.TableSwitchInsnNode;

/**
 * A method of a ClassWrapper; the patches work on its MethodNode mn.
 */
public class MethodWrapper {

    public final MethodNode mn;

    public MethodWrapper(MethodNode mn) {
        this.mn = mn;
    }

    /**
     * @return name and descriptor, as the selectors name a method ("service(Ljava/lang/String;)V")
     */
    public String getFullDescriptor() {
        return mn.name + mn.desc;
    }

    /**
     * @return the length in bytes of the method code (as written, without wide forms)
     */
    public int getMaxSize() {
        int size = 0;
        for (AbstractInsnNode insn = mn.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            size += sizeOf(insn);
        }
        return size;
    }

    private static int sizeOf(AbstractInsnNode insn) {
        switch (insn.getType()) {
            case AbstractInsnNode.INSN:
                return 1;
            case AbstractInsnNode.INT_INSN:
                return insn.getOpcode() == Opcodes.SIPUSH ? 3 : 2;
            case AbstractInsnNode.VAR_INSN:
            case AbstractInsnNode.LDC_INSN:
                return insn instanceof LdcInsnNode && (((LdcInsnNode) insn).cst instanceof Long || ((LdcInsnNode) insn).cst instanceof Double) ? 3 : 2;
            case AbstractInsnNode.TYPE_INSN:
            case AbstractInsnNode.FIELD_INSN:
            case AbstractInsnNode.JUMP_INSN:
            case AbstractInsnNode.IINC_INSN:
                return 3;
            case AbstractInsnNode.METHOD_INSN:
                return insn.getOpcode() == Opcodes.INVOKEINTERFACE ? 5 : 3;
            case AbstractInsnNode.INVOKE_DYNAMIC_INSN:
                return 5;
            case AbstractInsnNode.MULTIANEWARRAY_INSN:
                return 4;
            case AbstractInsnNode.TABLESWITCH_INSN:
                return 16 + 4 * ((TableSwitchInsnNode) insn).labels.size();
            case AbstractInsnNode.LOOKUPSWITCH_INSN:
                return 12 + 8 * ((LookupSwitchInsnNode) insn).labels.size();
            default:
                return 0;
        }
    }
}
