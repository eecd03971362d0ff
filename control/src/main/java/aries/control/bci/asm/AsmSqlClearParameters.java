/*
 * Inserts, at the start of clearParameters()V, a call built by InstructionCreator.clearParameters.
 * That call receives the instrumented class, the parameter field and the configured static target,
 * so recorded parameters can be reset whenever the statement clears its own.
 */
package aries.control.bci.asm;

import aries.base.bci.InstructionCreator;
import aries.control.bci.Patch;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.FieldNode;

public class AsmSqlClearParameters implements Patch {

    /**
     * Descriptor of the static target: two Object arguments and a void result.
     */
    private static final String signature = "(Ljava/lang/Object;Ljava/lang/Object;)V";
    private final String className;
    private final String methodName;
    private final boolean useField;
    private final String fieldName;

    public AsmSqlClearParameters(String className, String methodName, boolean useField, String fieldName) {
        this.className = className;
        this.methodName = methodName;
        this.useField = useField;
        this.fieldName = fieldName;
    }

    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw) {
        // Matches only the exact no-argument clearParameters with a void result. Overloads and
        // other methods are skipped before any validation runs.
        if (!"clearParameters()V".equals(mw.getFullDescriptor())) {
            return false;
        }
        if (!PointCutValidator.validation(cw, mw, true, true)) {
            return false;
        }
        return patch0(cw, mw);
    }

    /**
     * useField picks ensureField, or findField with a new public Object field as its fallback, in
     * the same way as the other statement patches.
     */
    private boolean patch0(ClassWrapper cw, MethodWrapper mw) {
        FieldNode field = useField
                ? AsmUtility.ensureField(cw, fieldName)
                : AsmUtility.findField(cw, fieldName, AsmUtility.createPublicObjectField(fieldName));
        InstructionCreator.insertBefore(mw.mn.instructions,
                InstructionCreator.clearParameters(cw, field, className, methodName, signature));
        return true;
    }

}
