package aries.control.bci.asm.util;

import aries.org.objectweb.asm.extend.ClassWrapper;

/**
 * Patches a JDBC CallableStatement class: as a PreparedStatement, the bound parameters including
 * registerOutParameter and the parameters named by string (SetParameter).
 */
public class CallableStatementHelper {

    private CallableStatementHelper() {
    }

    public static boolean patch(ClassWrapper cw, boolean useField, boolean isValidLeakCheckField) {
        return patch(cw, useField, isValidLeakCheckField, false);
    }

    /**
     * @param oracle also the Oracle internal setters (OracleSetParameter) bind parameters
     */
    public static boolean patch(ClassWrapper cw, boolean useField, boolean isValidLeakCheckField, boolean oracle) {
        return PreparedStatementHelper.patch(cw, null, null, isValidLeakCheckField, useField, oracle);
    }
}
