/*
 * Instruments prepared-statement constructors so that, before each return, a configured static
 * method receives the receiver, the object held in the parameter field and the SQL argument. The
 * argument searched for is the first whose descriptor equals sqlParamClass, or String when that is
 * null. With sqlParamClass set, sqlParamFieldName is pushed as an extra String and the
 * four-argument signature is used. Constructors without a matching argument, and two excluded
 * connection-and-String descriptors, are left unchanged.
 */
package aries.control.bci.asm;

import aries.base.bci.InstructionCreator;
import aries.control.bci.Patch;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.Type;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.FieldNode;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.MethodNode;

public class AsmSqlPreparedStatementOpen implements Patch {

    /**
     * Used when sqlParamClass is null: receiver, field value and SQL String.
     */
    private final static String signature = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;)V";
    /**
     * Used when sqlParamClass is set. The third argument is the matched object, typed as Object,
     * followed by the field name String.
     */
    private final static String sqlParamClassSignature = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;)V";

    private final String className;
    private final String methodName;
    private final boolean useField;
    private final String fieldName;
    private final String sqlParamClass;
    private final String sqlParamFieldName;

    public AsmSqlPreparedStatementOpen(String className, String methodName, boolean useField, String fieldName , String sqlParamClass, String sqlParamFieldName) {
        this.className = className;
        this.methodName = methodName;
        this.useField = useField;
        this.fieldName = fieldName;
        this.sqlParamClass =  sqlParamClass;
        this.sqlParamFieldName = sqlParamFieldName;
    }

    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw) {
        // Both the target check and the constructor validator must accept the method before any
        // descriptor inspection.
        if (!AsmUtility.checkTargetWithInner(mw.mn)) {
            return false;
        }
        if (!PointCutValidator.validateConstructor(cw, mw)) {
            return false;
        }
        return patch(cw, mw.mn);
    }

    private boolean patch(ClassWrapper clazz, MethodNode method) {
        // Constructors with exactly these two descriptors are skipped without changes.
        if (method.desc.equals("(Lcom/mysql/cj/api/jdbc/JdbcConnection;Ljava/lang/String;)V")
                || method.desc.equals("(Lcom/mysql/cj/jdbc/JdbcConnection;Ljava/lang/String;)V")) {
            return false;
        }

        String searchClass = sqlParamClass != null ? sqlParamClass: "Ljava/lang/String;";
        // Zero means "not found", which is possible because argument positions start at 1. For
        // example, (Ljava/lang/Object;Ljava/lang/String;)V matches at i = 1, giving 2.
        int stringArgumentIndex = 0;
        Type[] types = Type.getArgumentTypes(method.desc);
        for (int i = 0; i < types.length; i++) {
            if (searchClass.equals(types[i].getDescriptor())) {
                // localIndex[0] is this, so the first argument is at 1
                stringArgumentIndex = i + 1;
                break;
            }
        }

        if (stringArgumentIndex == 0) {
            return false;
        }

        FieldNode field = useField
                ? AsmUtility.ensureField(clazz, fieldName)
                : AsmUtility.findField(clazz, fieldName, AsmUtility.createPublicObjectField(fieldName));

        int[] localIndex = AsmUtility.getFixedArgumentIndices(method);

        // Translates the argument position into its local slot, which differs from the position
        // when earlier arguments are long or double.
        final int sqlIndex = localIndex[stringArgumentIndex];

        // The code goes before each return, so it reads the field after the constructor body has
        // run. Each return gets its own fresh list from the supplier.
        InstructionCreator.insertBeforeAllReturnInstrument(method.instructions, () -> generateStopCode(clazz, field, sqlIndex));
        return true;
    }

    /**
     * Stack order must match the chosen signature. The call returns void, so the return
     * instruction that follows sees the stack as it was.
     */
    private InsnList generateStopCode(ClassWrapper cw, FieldNode fn, int sqlIndex) {
        InsnList result = new InsnList();

        // param:{0:this*}
        result.add(AsmUtility.createALOAD(0));
        // [this]
        result.add(AsmUtility.createALOAD(0));
        // [this, this]
        result.add(AsmUtility.createGETFIELD(cw, fn));
        // [this, JSqlInfo]
        result.add(AsmUtility.createALOAD(sqlIndex));
        // [this, JSqlInfo, sql]
        if(sqlParamClass == null){
            result.add(AsmUtility.createINVOKESTATIC(className, methodName, signature));
            // [void]
        }else{
            result.add(AsmUtility.createPushNode(sqlParamFieldName));
            // [this, JSqlInfo, sql, String(SQL_PARAM_FIELD_NAME)]
            result.add(AsmUtility.createINVOKESTATIC(className, methodName, sqlParamClassSignature));
            // [void]
        }


        return result;
    }

}
