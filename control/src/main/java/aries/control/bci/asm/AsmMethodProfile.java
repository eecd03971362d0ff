/*
 * Wraps a method in profiling calls around a new Object local named from the builder id. At entry,
 * the builder's static start result is stored in that local. Before returns, code loads the local
 * and calls the builder type's end method, and wrapTryCatchThrowableAndPropagate adds a throwable
 * handler using the same local. Start and end labels bracket the whole body to give the local its
 * scope.
 */
package aries.control.bci.asm;

import aries.base.bci.AsmCommon;
import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.LabelNode;
import aries.org.objectweb.asm.tree.LocalVariableNode;
import aries.org.objectweb.asm.tree.MethodNode;

public class AsmMethodProfile implements Patch {

    private final Builder builder;

    public AsmMethodProfile(Builder builder) {
        this.builder = builder;
    }

    /**
     * @param cw should be not null
     * @param mw should be not null
     * @return if true done patch
     */
    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw) {
        if (!AsmUtility.checkTargetWithInner(mw.mn)) {
            return false;
        }

        return patch(cw, mw.mn);
    }

    private boolean patch(ClassWrapper cw, MethodNode mn) {

        LabelNode newStart = new LabelNode();
        LabelNode newEnd = new LabelNode();
        // The local spans newStart to newEnd, which are placed at the very front and very end of
        // the body at the close of patch.
        LocalVariableNode stat = AsmUtility.addNewLocalVariable(mn,
                InstructionCreator.getLVNameTraceStat(builder.getId()), AsmCommon.OBJECT_CLASS_TYPE, newStart, newEnd);

        InstructionCreator.insertBeforeAllReturnInstrument(mn.instructions, () -> {
            InsnList result = new InsnList();
            result.add(AsmUtility.createALOAD(stat));
            // The class name, method name and descriptor of the end call all come from
            // builder.type.
            result.add(AsmUtility.createINVOKESTATIC(builder.type.getClassName(), builder.type.end(), builder.type.endReturnDescriptor()));
            return result;
        });
        InstructionCreator.wrapTryCatchThrowableAndPropagate(mn, stat, builder);

        // The entry code is prepended only after the return and try-catch steps have run.
        InstructionCreator.insertBefore(mn.instructions, creatStartCode(cw, mn, stat));

        // Because this prepend runs last, newStart lands ahead of the start code, so the local's
        // scope opens before its first store.
        InstructionCreator.insertBefore(mn.instructions, newStart);
        mn.instructions.add(newEnd);
        return true;
    }

    /**
     * Begins with the naming instructions created for the class and method, then calls start and
     * stores the result into stat.
     */
    private InsnList creatStartCode(ClassWrapper clazz, MethodNode method, LocalVariableNode stat) {
        InsnList result = InstructionCreator.createInsnListWithNaming(clazz, method);
        result.add(InstructionCreator.createInvokeStaticStart(builder));
        result.add(AsmUtility.createASTORE(stat));
        return result;
    }

}
