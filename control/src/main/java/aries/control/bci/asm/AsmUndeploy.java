package aries.control.bci.asm;

import aries.base.bci.AsmCommon;
import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.LabelNode;
import aries.org.objectweb.asm.tree.LocalVariableNode;
import aries.org.objectweb.asm.tree.MethodNode;

/**
 * Reports an undeploy with the arguments of the method (ProfileDeploy.undeploy(Parameter)) when the method starts.
 */
public class AsmUndeploy implements Patch {

    private final Builder builder;

    public AsmUndeploy(Builder builder) {
        this.builder = builder;
    }

    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw) {
        if (!AsmUtility.checkTargetWithInner(mw.mn)) {
            return false;
        }
        return patch(cw, mw.mn);
    }

    private boolean patch(ClassWrapper cw, MethodNode method) {
        LabelNode newStart = new LabelNode();
        LabelNode newEnd = new LabelNode();
        LocalVariableNode parameter = AsmUtility.addNewLocalVariable(method,
                InstructionCreator.getLVNameParameter(builder.getId()), AsmCommon.PARAMETER_CLASS_TYPE, newStart, newEnd);
        InstructionCreator.insertBefore(method.instructions, InstructionCreator.createStartCode(cw, method, false, null, parameter, builder));
        InstructionCreator.insertBefore(method.instructions, newStart);
        method.instructions.add(newEnd);
        return true;
    }
}
