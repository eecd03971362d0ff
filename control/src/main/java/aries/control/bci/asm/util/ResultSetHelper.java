package aries.control.bci.asm.util;

import aries.control.bci.Patch;
import aries.control.bci.type.ResultSetCloseType;
import aries.control.bci.type.ResultSetNextType;
import aries.control.bci.type.ResultSetOpenType;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;

/**
 * Patches a JDBC ResultSet class: open (constructors), next() for the fetch count, and close.
 */
public class ResultSetHelper {

    private static final Patch[] PATCHES = {
            ResultSetOpenType.TYPE.create(),
            ResultSetNextType.TYPE.create(),
            ResultSetCloseType.TYPE.create()
    };

    private ResultSetHelper() {
    }

    public static boolean patch(ClassWrapper cw) {
        boolean isPatched = false;
        for (MethodWrapper mw : cw.methodWrappers) {
            for (Patch patch : PATCHES) {
                isPatched |= StatementHelper.patch(ResultSetHelper.class, cw, mw, patch);
            }
        }
        return isPatched;
    }
}
