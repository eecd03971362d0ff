package aries.control.bci.asm;

import aries.base.bci.AsmCommon;
import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.org.objectweb.asm.Type;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.LabelNode;
import aries.org.objectweb.asm.tree.LocalVariableNode;
import aries.org.objectweb.asm.tree.MethodNode;

/**
 * Times a parse method of an XML parser (DocumentBuilder, SAXParser) whose first argument is the source:
 * stat = start(parser, source) on entry, end(parser, stat, throwable) on every exit.
 */
public class AsmXmlParser implements Patch {

    private final Builder builder;

    public AsmXmlParser(Builder builder) {
        this.builder = builder;
    }

    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw) {
        Type[] arguments = Type.getArgumentTypes(mw.mn.desc);
        if (!AsmUtility.checkTargetWithInner(mw.mn) || AsmUtility.isStatic(mw.mn) || arguments.length == 0 || arguments[0].getSort() < Type.ARRAY) {
            return false;
        }
        return patch(mw.mn);
    }

    private boolean patch(MethodNode method) {
        LabelNode newStart = new LabelNode();
        LabelNode newEnd = new LabelNode();
        LocalVariableNode stat = AsmUtility.addNewLocalVariable(method,
                InstructionCreator.getLVNameTraceStat(builder.getId()), AsmCommon.OBJECT_CLASS_TYPE, newStart, newEnd);

        InstructionCreator.insertBeforeAllReturnInstrument(method.instructions, () -> makeEndCode(stat, null));
        InstructionCreator.wrapTryCatchThrowableAndPropagate(method,
                InstructionCreator.getLVNameExceptionHandler(builder.getId()),
                InstructionCreator.getLVNameJsrReturnAddress(builder.getId()),
                exception -> makeEndCode(stat, exception));
        InstructionCreator.insertBefore(method.instructions, makeStartCode(method, stat));
        InstructionCreator.insertBefore(method.instructions, newStart);
        method.instructions.add(newEnd);
        return true;
    }

    private InsnList makeStartCode(MethodNode method, LocalVariableNode stat) {
        InsnList result = new InsnList();
        // stat = start(this, source)
        result.add(AsmUtility.createALOAD(0));
        result.add(AsmUtility.createALOAD(AsmUtility.getArgumentIndex(method, 1)));
        result.add(InstructionCreator.createInvokeStaticStart(builder));
        result.add(AsmUtility.createASTORE(stat));
        return result;
    }

    private InsnList makeEndCode(LocalVariableNode stat, LocalVariableNode exception) {
        InsnList result = new InsnList();
        // end(this, stat, throwable)
        result.add(AsmUtility.createALOAD(0));
        result.add(AsmUtility.createALOAD(stat));
        result.add(exception != null ? AsmUtility.createALOAD(exception) : AsmUtility.createACONST_NULL());
        result.add(InstructionCreator.createInvokeStaticEnd(builder));
        return result;
    }
}
