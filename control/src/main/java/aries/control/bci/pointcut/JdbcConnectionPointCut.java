/*
 * Instruments JDBC connection classes at three points: constructors, close() and
 * nativeSQL(String). perform filters the class, registers DB2 classes implementing DB2Connection
 * into connectionCount, looks up a selector for known connection classes and patches. A successful
 * patch triggers BootClassPointCut. Only classes that declare nativeSQL(String) are patched at
 * all, and finding that method turns ConnectionTrace on.
 */
package aries.control.bci.pointcut;

import aries.base.log.Logger;
import aries.base.sql.ConnectionTrace;
import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.Patch;
import aries.control.bci.type.JdbcCloseType;
import aries.control.bci.type.JdbcConstructType;
import aries.control.bci.type.JdbcNativeSqlType;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.util.StringSet;

public class JdbcConnectionPointCut extends AbstractConnectionPointCut {

    private final static String DB2_START_PACKAGE = "com.ibm.db2.jcc";
    private final static String DB2_CONNECTION_INTERFACE = "com.ibm.db2.jcc.DB2Connection";

    /**
     * Patch objects are created once and reused for every class this pointcut handles.
     */
    private final Patch constructPatch = JdbcConstructType.TYPE.create();
    private final Patch closePatch = JdbcCloseType.TYPE.create();
    private final Patch nativeSQLPatch = JdbcNativeSqlType.TYPE.create();

    public JdbcConnectionPointCut() {
        refresh();
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> cls, byte[] b, ClassWrapper cw) {
        if (!filter().allow(cw) || isIgnore(cw.getClassName())) {
            return false;
        }
        
        // For com.ibm.db2.jcc classes this registration must run before isConnection, so a
        // DB2Connection implementer is already known when it is looked up.
        if(!addDB2Connection(cw)) {
            return false;
        }
        
        boolean isHooked = false;
        if( isConnection(cw.getClassName()) ) {
            MethodSelector selector = this.connectionCount.byClass(cw.getClassName());
            
            if(selector != null) {
                isHooked |= patch(cw, selector);
            }
        }
        
        if(isHooked) {
            // The trigger fires only when at least one method was patched.
            BootClassPointCut.trigger();
        }

        return isHooked;
    }
    
    private boolean addDB2Connection(ClassWrapper cw) {
        if(!cw.getClassName().startsWith(DB2_START_PACKAGE)) {
            return true;
        }
        
        StringSet interfaceSet = StringSet.createStringSet(cw.getInterfaceNames());
        
        // A DB2 class declaring no interfaces makes perform return false.
        if(interfaceSet.isEmpty()) {
            return false;
        }
        
        if(interfaceSet.contains(DB2_CONNECTION_INTERFACE)) {
            this.connectionCount.add(cw.getClassName());
        }
        
        return true;
    }

    private boolean patch(ClassWrapper cw, MethodSelector selector) {

        // A class without its own nativeSQL(String) is skipped entirely, even if its constructors
        // or close() would match.
        if (!existMethod(cw)) {
            return false;
        }

        boolean isPatched = false;
        for (MethodWrapper mw : cw.methodWrappers) {
            if (!PointCutValidator.validation(cw, mw, true, true) || !AsmPointCutUtility.isMethodOk(mw, selector)) {
                continue;
            }

            // Constructors are patched except the no-arg constructor of
            // oracle.jdbc.driver.PhysicalConnection. That constructor gets false from
            // ignoreOracleConnection, matches neither later check, and is left alone.
            if ("<init>".equals(mw.mn.name) && ignoreOracleConnection(cw, mw)) {
                boolean patched = constructPatch.patch(cw, mw);
                isPatched |= patched;
                patchLog(patched, cw, mw);
                // continue keeps each method to at most one patch.
                continue;
            }

            if ("close()V".equals(mw.getFullDescriptor())) {
                boolean patched = closePatch.patch(cw, mw);
                isPatched |= patched;
                patchLog(patched, cw, mw);
                continue;
            }

            if ("nativeSQL(Ljava/lang/String;)Ljava/lang/String;".equals(mw.getFullDescriptor())) {
                boolean patched = nativeSQLPatch.patch(cw, mw);
                isPatched |= patched;
                patchLog(patched, cw, mw);

                // Tracing is enabled whenever nativeSQL is reached here, whether or not its patch
                // succeeded.
                ConnectionTrace.setEnabled(true);
            }
        }

        if(isPatched) {
            // The connection message is logged only when info logging and connection tracing are
            // both on.
            if(Logger.isInfo() && ConnectionTrace.enabled()) {
                Logger.info("I001", "INF " + cw.getClassName() + " is a JDBC Connection");
            }
        }

        return isPatched;
    }
    
    private void patchLog(boolean isPatched, ClassWrapper cw, MethodWrapper mw) {
        if(isPatched && Logger.isInfo()) {
            Logger.info("I001", String.format("[BCI %s] %s.%s", this.getClass().getSimpleName(), cw.getClassName(),mw.getFullDescriptor()), (byte) 1);
        }
    }
    
    private boolean existMethod(ClassWrapper cw) {
        for (MethodWrapper mw : cw.methodWrappers) {
            if ("nativeSQL(Ljava/lang/String;)Ljava/lang/String;".equals(mw.getFullDescriptor())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true for any class other than PhysicalConnection, and for its constructors whose
     * descriptor is null or not "()V".
     */
    private boolean ignoreOracleConnection(final ClassWrapper cw, final MethodWrapper mw) {
        return !cw.getClassName().equals("oracle.jdbc.driver.PhysicalConnection") || mw.mn.desc == null
                || !mw.mn.desc.equals("()V");
    }
}
