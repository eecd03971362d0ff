/*
 * Wraps the no-argument execute methods of prepared statements with start and end calls to
 * configured static methods. On entry, start receives the receiver, a byte code for the execute
 * kind and the object held in the parameter field. Its result is stored in a new local. Before
 * every return, end is called with that local and null. A Throwable handler calls end with the
 * caught exception and rethrows it. The labels placed around the body give the new local its
 * declared range.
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
import aries.org.objectweb.asm.tree.FieldNode;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.LabelNode;
import aries.org.objectweb.asm.tree.LocalVariableNode;
import aries.org.objectweb.asm.tree.MethodNode;

public class AsmSqlPreparedStatementExecute implements Patch {

    /**
     * Arguments: receiver, method-kind byte and parameter-field value. The returned Object is kept
     * in the stat local.
     */
    private static final String START_SIGNATURE = "(Ljava/lang/Object;BLjava/lang/Object;)Ljava/lang/Object;";
    /**
     * Arguments: the stat value and the throwable, which is null on a normal return.
     */
    private static final String END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";


    private final JdbcTargetMethod jdbcTargetMethod;
    private final String id;
    private final String className;
    private final String methodStart;
    private final String methodEnd;
    private final boolean useField;
    private final String fieldName;

    public AsmSqlPreparedStatementExecute(String id, String className, String methodStart, String methodEnd,
                                          boolean useField, String fieldName) {
        this.id = id;
        this.className = className;
        this.methodStart = methodStart;
        this.methodEnd = methodEnd;
        this.useField = useField;
        this.fieldName = fieldName;
        this.jdbcTargetMethod = JdbcTargetMethod.getInstance();
    }

    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw) {
        // The name must be a JDBC target name and the descriptor must take no arguments. For
        // example, executeQuery()... is accepted, while executeQuery(Ljava/lang/String;)... is
        // rejected here.
        if (!jdbcTargetMethod.target(mw.mn.name) || !mw.mn.desc.startsWith("()")) {
            return false;
        }
        if (!PointCutValidator.validation(cw, mw, true)) {
            return false;
        }
        return patch0(cw, mw.mn);
    }

    private boolean patch0(ClassWrapper cw, MethodNode mn) {
        FieldNode fn = useField
                ? AsmUtility.ensureField(cw, fieldName)
                : AsmUtility.findField(cw, fieldName, AsmUtility.createPublicObjectField(fieldName));

        LabelNode newStart = new LabelNode();
        LabelNode newEnd = new LabelNode();
        // New local named from the id, which holds start's result until end consumes it.
        LocalVariableNode stat = AsmUtility.addNewLocalVariable(mn,
                InstructionCreator.getLVNameTraceStat(id), AsmCommon.OBJECT_CLASS_TYPE, newStart, newEnd);

        // End calls are added before each existing return first, and then the body is wrapped so
        // that thrown exceptions also reach end before propagating.
        InstructionCreator.insertBeforeAllReturnInstrument(mn.instructions, () ->
                InstructionCreator.exit(stat, null, className, methodEnd, END_SIGNATURE)
        );
        InstructionCreator.wrapTryCatchThrowableAndPropagate(mn,
                InstructionCreator.getLVNameExceptionHandler(id),
                InstructionCreator.getJsrReturnAddress(id),
                exception -> InstructionCreator.exit(stat, exception, className, methodEnd, END_SIGNATURE));
        // The start code and then newStart go in front of the body, and newEnd is appended last.
        // Together they bracket the method for the stat local's range.
        InstructionCreator.insertBefore(mn.instructions, generateStartCode(cw, mn, stat, fn));
        InstructionCreator.insertBefore(mn.instructions, newStart);
        mn.instructions.add(newEnd);

        return true;
    }

    /**
     * Pushes in START_SIGNATURE order. ALOAD 0 is the receiver, and the GETFIELD reads the
     * parameter field from it.
     */
    private InsnList generateStartCode(ClassWrapper cw, MethodNode mn, LocalVariableNode stat, FieldNode fn) {
        InsnList result = new InsnList();
        // [this*]
        result.add(AsmUtility.createALOAD(0));
        // [this]
        result.add(AsmUtility.createPushNode(getMethodType(mn.name)));
        // [this, type]
        result.add(AsmUtility.createALOAD(0));
        // [this, type, this]
        result.add(AsmUtility.createGETFIELD(cw, fn));
        // [this, type, field]
        result.add(AsmUtility.createINVOKESTATIC(className, methodStart, START_SIGNATURE));
        // [Object]
        result.add(AsmUtility.createASTORE(stat));
        return result;
    }

    /**
     * Maps the method name to the byte passed to start. executeUpdate and executeLargeUpdate share
     * 6, and executeBatch and executeLargeBatch share 8. Unlisted names fall back to 7, like
     * execute.
     */
    private byte getMethodType(String methodName) {
        if ("execute".equals(methodName)) {
            return 7;
        }
        if ("executeQuery".equals(methodName)) {
            return 5;
        }
        if ("executeUpdate".equals(methodName) || "executeLargeUpdate".equals(methodName)) {
            return 6;
        }
        if ("executeBatch".equals(methodName) || "executeLargeBatch".equals(methodName)) {
            return 8;
        }
        return 7;
    }
}
