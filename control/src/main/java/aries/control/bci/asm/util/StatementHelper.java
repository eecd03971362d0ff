package aries.control.bci.asm.util;

import aries.base.log.Logger;
import aries.base.profile.ProfileSQL;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmSqlStatementExecute;
import aries.control.bci.type.StatementCloseType;
import aries.control.bci.type.StatementOpenType;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;

/**
 * Patches a JDBC Statement class: open (constructors) and close for the leak check, and the execute methods.
 */
public class StatementHelper {

    static final String PROFILE_SQL = ProfileSQL.class.getName();
    static final String PARAMETER_FIELD = "_j5_jf_param_";

    private static final Patch[] PATCHES = {
            StatementOpenType.TYPE.create(),
            StatementCloseType.TYPE.create(),
            new AsmSqlStatementExecute("_j5_sqlstatement", PROFILE_SQL, ProfileSQL.START_METHOD, ProfileSQL.END_METHOD)
    };

    private StatementHelper() {
    }

    public static boolean patch(ClassWrapper cw) {
        // the parameter field of the PreparedStatement classes that extend it and leave it to their super class
        AsmUtility.ensureField(cw, PARAMETER_FIELD);
        boolean isPatched = false;
        for (MethodWrapper mw : cw.methodWrappers) {
            for (Patch patch : PATCHES) {
                isPatched |= patch(StatementHelper.class, cw, mw, patch);
            }
        }
        return isPatched;
    }

    /**
     * Applies the patch to the method (each patch checks the methods it takes) and logs it when patched.
     */
    static boolean patch(Class<?> helper, ClassWrapper cw, MethodWrapper mw, Patch patch) {
        if (patch.patch(cw, mw)) {
            Logger.info("I001", String.format("[BCI %s] %s.%s", helper.getSimpleName(), cw.getClassName(), mw.getFullDescriptor()), (byte) 1);
            return true;
        }
        return false;
    }
}
