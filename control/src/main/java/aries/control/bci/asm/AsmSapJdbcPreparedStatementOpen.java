/*
 * Instruments setCreateParameters(String) so that, before each return, a configured static method
 * receives this, the value of a field on this, and the method's first String argument. The public
 * entry filters by exact name and descriptor, then by PointCutValidator. The private patch locates
 * the String argument, obtains the field through AsmUtility.ensureField with the useField flag and
 * field name, and inserts the call.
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

public class AsmSapJdbcPreparedStatementOpen implements Patch {
    /**
     * Target signature (Object, Object, String) returning void, matching the three values
     * generateStopCode pushes.
     */
    private final static String signature = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;)V";
    private final String className;
    private final String methodName;
    private final boolean useField;
    private final String fieldName;

    public AsmSapJdbcPreparedStatementOpen(String className, String methodName, boolean useField, String fieldName) {
        this.className = className;
        this.methodName = methodName;
        this.useField = useField;
        this.fieldName = fieldName;
    }

    public boolean patch(final ClassWrapper cw, final MethodWrapper mw) {
        if (!"setCreateParameters(Ljava/lang/String;)V".equals(mw.getFullDescriptor()))
            return false;
        if (!PointCutValidator.validation(cw, mw, true))
            return false;
        return patch(cw, mw.mn);
    }

    private boolean patch(ClassWrapper cw, MethodNode mn) {
        final String searchClass = "Ljava/lang/String;";
        // Stays 0 when no String parameter exists; a match is stored 1-based, so for
        // (Ljava/lang/String;)V the loop sets it to 1.
        int stringArgumentIndex = 0;

        Type[] types = Type.getArgumentTypes(mn.desc);
        for (int i = 0; i < types.length; i++) {
            if (searchClass.equals(types[i].getDescriptor())) {
                stringArgumentIndex = i + 1;
                break;
            }
        }
        // A method without a String parameter is left untouched and reported as not patched.
        if (stringArgumentIndex == 0) {
            return false;
        }
        FieldNode field = AsmUtility.ensureField(this.useField, cw, this.fieldName);
        int [] localIndex = AsmUtility.getFixedArgumentIndices(mn);
        // The 1-based position found above indexes the array to get the local slot that holds the
        // String.
        final int sqlIndex = localIndex[stringArgumentIndex];
        InstructionCreator.insertBeforeAllReturnInstrument(mn.instructions, () -> generateStopCode(cw, field, sqlIndex));
        return true;
    }


    private InsnList generateStopCode(ClassWrapper cn, FieldNode fn, int sqlIndex) {
        final InsnList result = new InsnList();
        // This is loaded twice: GETFIELD consumes one copy, and the other stays as the first call
        // argument.
        result.add(AsmUtility.createALOAD(0));
        result.add(AsmUtility.createALOAD(0));
        result.add(AsmUtility.createGETFIELD(cn, fn));
        result.add(AsmUtility.createALOAD(sqlIndex));
        result.add(AsmUtility.createINVOKESTATIC(this.className, this.methodName, signature));
        return result;
    }
}
