/*
 * Wraps the JDBC execute methods of plain statements with start and end calls to configured static
 * methods. Accepted methods take no arguments or take a String first. On entry, start receives the
 * receiver, a byte code for the execute kind and the SQL String, or null for no-argument forms.
 * Its result is kept in a new local that end receives before every return and, together with any
 * caught Throwable, in a handler that rethrows.
 */
package aries.control.bci.asm;

import aries.base.bci.AsmCommon;
import aries.base.bci.InstructionCreator;
import aries.control.bci.Patch;
import aries.control.bci.pointcut.JdbcTargetMethod;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.LabelNode;
import aries.org.objectweb.asm.tree.LocalVariableNode;
import aries.org.objectweb.asm.tree.MethodNode;

public class AsmSqlStatementExecute implements Patch {

    /**
     * Arguments: receiver, method-kind byte and SQL text, which may be null. The returned Object
     * is stored in the stat local.
     */
    private static final String START_SIGNATURE = "(Ljava/lang/Object;BLjava/lang/String;)Ljava/lang/Object;";
    private static final String END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";

    private final JdbcTargetMethod jdbcTargetMethod;
    private final String id;
    private final String className;
    private final String startMethodName;
    private final String endMethodName;

    public AsmSqlStatementExecute(String id, String className, String startMethodName, String endMethodName) {
        this.id = id;
        this.className = className;
        this.startMethodName = startMethodName;
        this.endMethodName = endMethodName;
        this.jdbcTargetMethod = JdbcTargetMethod.getInstance();
    }

    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw) {
        if (!jdbcTargetMethod.target(mw.mn.name)) {
            return false;
        }
        // Accepts descriptors that start with a String argument, such as
        // execute(Ljava/lang/String;I)Z, or that take no arguments. Any other first argument type
        // is rejected.
        if (!mw.mn.desc.startsWith("(Ljava/lang/String;") && !mw.mn.desc.startsWith("()")) {
            return false;
        }
        if (!PointCutValidator.validation(cw, mw, true)) {
            return false;
        }
        return patch(mw.mn);
    }

    private boolean patch(MethodNode mn) {
        LabelNode newStart = new LabelNode();
        LabelNode newEnd = new LabelNode();
        // Local named from the id that holds start's result. It is bracketed by labels placed at
        // the method's start and end.
        LocalVariableNode stat = AsmUtility.addNewLocalVariable(mn, InstructionCreator.getLVNameTraceStat(id), AsmCommon.OBJECT_CLASS_TYPE, newStart, newEnd);

        // Return exits are added before the Throwable wrapper, so both normal and exceptional
        // exits call end with the same stat value.
        InstructionCreator.insertBeforeAllReturnInstrument(mn.instructions, () ->
                InstructionCreator.exit(stat, null, className, endMethodName, END_SIGNATURE)
        );
        InstructionCreator.wrapTryCatchThrowableAndPropagate(mn,
                InstructionCreator.getLVNameExceptionHandler(id),
                InstructionCreator.getJsrReturnAddress(id),
                exception -> InstructionCreator.exit(stat, exception, className, endMethodName, END_SIGNATURE));
        // The start code, then newStart, go in front of the body, and newEnd closes it, giving the
        // stat local its range.
        InstructionCreator.insertBefore(mn.instructions, generateStartCode(mn, stat));
        InstructionCreator.insertBefore(mn.instructions, newStart);
        mn.instructions.add(newEnd);

        return true;
    }

    private InsnList generateStartCode(MethodNode mn, LocalVariableNode stat) {
        int[] localIndex = AsmUtility.getFixedArgumentIndices(mn);
        InsnList result = new InsnList();

        // [*this)]
        result.add(AsmUtility.createALOAD(localIndex[0]));
        // [this]
        result.add(AsmUtility.createPushNode(getMethodType(mn.name)));
        // [this][type]
        if (mn.desc.startsWith("()")) {
            // [this, type, null]
            result.add(AsmUtility.createACONST_NULL());
        } else {
            // [this, type, sql]
            result.add(AsmUtility.createALOAD(localIndex[1]));
        }
        result.add(AsmUtility.createINVOKESTATIC(className, startMethodName, START_SIGNATURE));
        // [Object]
        result.add(AsmUtility.createASTORE(stat));
        return result;
    }

    /**
     * Maps the method name to the byte passed to start: executeQuery is 1, the update forms are 2,
     * the batch forms are 4, and execute and unlisted names are 3.
     */
    private byte getMethodType(String methodName) {
        if ("execute".equals(methodName)) {
            return 3;
        }
        if ("executeQuery".equals(methodName)) {
            return 1;
        }
        if ("executeUpdate".equals(methodName) || "executeLargeUpdate".equals(methodName)) {
            return 2;
        }
        if ("executeBatch".equals(methodName) || "executeLargeBatch".equals(methodName)) {
            return 4;
        }
        return 3;
    }

}
