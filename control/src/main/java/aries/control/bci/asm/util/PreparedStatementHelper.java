package aries.control.bci.asm.util;

import aries.base.profile.ProfileSQL;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmSapJdbcPreparedStatementOpen;
import aries.control.bci.asm.AsmSqlBindParameter;
import aries.control.bci.asm.AsmSqlClearParameters;
import aries.control.bci.asm.AsmSqlPreparedStatementExecute;
import aries.control.bci.asm.AsmSqlPreparedStatementOpen;
import aries.control.bci.pointcut.OracleSetParameter;
import aries.control.bci.pointcut.SetParameter;
import aries.control.bci.type.SqlBindParameterType;
import aries.control.bci.type.StatementCloseType;
import aries.control.bci.type.StatementOpenType;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;

import static aries.control.bci.asm.util.StatementHelper.PARAMETER_FIELD;
import static aries.control.bci.asm.util.StatementHelper.PROFILE_SQL;

/**
 * Patches a JDBC PreparedStatement class: the SQL given to the constructors, the bound parameters, clearParameters,
 * the execute methods, and open/close for the leak check.
 * <pre>
 * useField              : the class gets its own parameter field (else it inherits it from a patched super class)
 * isValidLeakCheckField : the super class is a patched JDBC class, whose constructors and close() already do the leak check
 * </pre>
 */
public class PreparedStatementHelper {

    private static final Patch STATEMENT_OPEN = StatementOpenType.TYPE.create();
    private static final Patch STATEMENT_CLOSE = StatementCloseType.TYPE.create();

    private PreparedStatementHelper() {
    }

    public static boolean patch(ClassWrapper cw, boolean useField, boolean isValidLeakCheckField) {
        return patch(cw, null, null, isValidLeakCheckField, useField, false);
    }

    /**
     * @param sqlParamClass     descriptor of the constructor argument that holds the SQL, when it is not a String
     * @param sqlParamFieldName the field of that argument that holds the SQL
     */
    public static boolean patch(ClassWrapper cw, String sqlParamClass, String sqlParamFieldName, boolean isValidLeakCheckField) {
        return patch(cw, sqlParamClass, sqlParamFieldName, isValidLeakCheckField, !isValidLeakCheckField, false);
    }

    /**
     * @param oracle also the Oracle internal setters (OracleSetParameter) bind parameters
     */
    public static boolean patch(ClassWrapper cw, String sqlParamClass, String sqlParamFieldName, boolean isValidLeakCheckField,
            boolean useField, boolean oracle) {
        return patch(cw, new AsmSqlPreparedStatementOpen(PROFILE_SQL, ProfileSQL.PREPARE_METHOD, useField, PARAMETER_FIELD,
                sqlParamClass, sqlParamFieldName), isValidLeakCheckField, useField, oracle);
    }

    /**
     * SAP JDBC: the SQL is given to setCreateParameters(String) instead of the constructors.
     */
    public static boolean patchSap(ClassWrapper cw, boolean useField, boolean isValidLeakCheckField) {
        return patch(cw, new AsmSapJdbcPreparedStatementOpen(PROFILE_SQL, ProfileSQL.PREPARE_METHOD, useField, PARAMETER_FIELD),
                isValidLeakCheckField, useField, false);
    }

    private static boolean patch(ClassWrapper cw, Patch open, boolean isValidLeakCheckField, boolean useField, boolean oracle) {
        AsmSqlBindParameter bind = (AsmSqlBindParameter) SqlBindParameterType.TYPE.create();
        bind.setUseField(useField);
        Patch[] patches = {
                open,
                new AsmSqlClearParameters(PROFILE_SQL, ProfileSQL.CLEAR_METHOD, useField, PARAMETER_FIELD),
                new AsmSqlPreparedStatementExecute("_j5_sqlpreparedstatement", PROFILE_SQL, ProfileSQL.START_METHOD,
                        ProfileSQL.END_METHOD, useField, PARAMETER_FIELD)
        };
        boolean isPatched = false;
        for (MethodWrapper mw : cw.methodWrappers) {
            for (Patch patch : patches) {
                isPatched |= StatementHelper.patch(PreparedStatementHelper.class, cw, mw, patch);
            }
            if (SetParameter.getInstance().target(mw) || (oracle && OracleSetParameter.getInstance().target(mw))) {
                isPatched |= StatementHelper.patch(PreparedStatementHelper.class, cw, mw, bind);
            }
            if (!isValidLeakCheckField) {
                isPatched |= StatementHelper.patch(PreparedStatementHelper.class, cw, mw, STATEMENT_OPEN);
                isPatched |= StatementHelper.patch(PreparedStatementHelper.class, cw, mw, STATEMENT_CLOSE);
            }
        }
        return isPatched;
    }
}
