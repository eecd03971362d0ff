/*
 * Instruments methods named startAsync so that, just before each return, the object's asyncContext
 * field is read into a new local and passed to the builder's start hook. The local is typed as the
 * container's async context implementation. Its scope is bounded by labels placed at the very
 * start and the end of the instruction list. The field is ensured on the class before any code
 * refers to it.
 */
package aries.control.bci.asm;

import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.org.objectweb.asm.Type;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.FieldNode;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.LabelNode;
import aries.org.objectweb.asm.tree.LocalVariableNode;
import aries.org.objectweb.asm.tree.MethodNode;

public class AsmAsyncServletRequest implements Patch {

    private final Builder builder;

    public AsmAsyncServletRequest(Builder builder) {
        this.builder = builder;
    }

    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw) {
        if (!"startAsync".equals(mw.mn.name)) return false;
        return patch(cw, mw.mn);
    }

    private boolean patch(ClassWrapper clazz, MethodNode method) {
        LabelNode newStart = new LabelNode();
        LabelNode newEnd = new LabelNode();
        // ensureField supplies the FieldNode used by the GETFIELD below, so it must run before the
        // return-site code is built.
        FieldNode field = AsmUtility.ensureField(clazz, "asyncContext");
        LocalVariableNode stat = AsmUtility.addNewLocalVariable(method, InstructionCreator.getLVNameTraceStat("_impl"), Type.getType(AsmUtility.toClassDesc("org/apache/catalina/core/AsyncContextImpl")), newStart, newEnd);
        method.instructions.insert(newStart);
        method.instructions.add(newEnd);
        // The supplier is called once per return site, so each site gets its own fresh InsnList.
        // An ASM instruction node can belong to only one list.
        InstructionCreator.insertBeforeAllReturnInstrument(method.instructions, () -> {
            InsnList instructions = new InsnList();
            // _impl = this.asyncContext;
            instructions.add(AsmUtility.createALOAD(0));
            instructions.add(AsmUtility.createGETFIELD(clazz, field));
            instructions.add(AsmUtility.createASTORE(stat.index));

            // hand the async context to the trace start hook
            instructions.add(AsmUtility.createALOAD(stat.index));
            // Two copies of the local are pushed, and together they form the arguments the start
            // hook consumes.
            instructions.add(AsmUtility.createALOAD(stat.index));
            instructions.add(InstructionCreator.createInvokeStaticStart(builder));
            return instructions;
        });
        return true;
    }

}
