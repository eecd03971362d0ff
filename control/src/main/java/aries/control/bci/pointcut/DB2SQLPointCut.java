/*
 * Instruments IBM DB2 JCC driver classes by the interfaces they declare. isTarget accepts every
 * class name, so all selection happens in patch. A class with no declared interfaces is skipped.
 * Otherwise the first matching rule, in the order statement, SQLJ prepared statement, prepared
 * statement, callable statement and result set, picks one helper. Each rule matches either a
 * reserved DB2 interface, when enable_reserved_sql_pointcut is on, or a class in the configured
 * sets that refresh fills.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.asm.util.CallableStatementHelper;
import aries.control.bci.asm.util.PreparedStatementHelper;
import aries.control.bci.asm.util.ResultSetHelper;
import aries.control.bci.asm.util.StatementHelper;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.util.StringSet;

class DB2SQLPointCut extends AbstractProfileSqlPointCut {
    DB2SQLPointCut() {
        allowPackageName = "com.ibm.db2.jcc";
        refresh();
    }

    @Override
    public boolean isType(Object o) {
        return o instanceof DB2SQLPointCut;
    }

    @Override
    public void refresh() {
        clear();
        addJdbcConfig();
        setClassAll();
    }

    @Override
    public boolean isTarget(String className) {
        return true;
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper clazz) {
        return filter().allow(clazz) && patch(clazz);
    }

    private boolean patch(ClassWrapper clazz) {
        StringSet interfaceSet = StringSet.createStringSet(clazz.getInterfaceNames());

        // An empty interface set ends the check, even for a class named in a configured set.
        if (interfaceSet.isEmpty()) {
            return false;
        }

        // Order matters: a class matching several rules is patched only by the first. For example,
        // one declaring both DB2Statement and DB2PreparedStatement gets only StatementHelper.
        if (enableReservedSqlPointCut(interfaceSet, "com.ibm.db2.jcc.DB2Statement") || classStatement.contains(clazz)) {
            return StatementHelper.patch(clazz);
        }

        // This SQLJ rule comes before the general prepared-statement rule so that SQLJ classes are
        // patched with the EntryInfo field m_sql. Both halves also require the
        // com.ibm.db2.jcc.sqlj prefix, so a configured prepared statement outside it falls through
        // to the next rule.
        if ((clazz.getClassName().startsWith("com.ibm.db2.jcc.sqlj") && enableReservedSqlPointCut(interfaceSet, "sqlj.runtime.profile.RTStatement"))
                || (clazz.getClassName().startsWith("com.ibm.db2.jcc.sqlj") && classPreparedStatement.contains(clazz))) {
            return PreparedStatementHelper.patch(clazz, "Lcom/ibm/db2/jcc/sqlj/EntryInfo;", "m_sql", classAll.containsBySuperClassName(clazz));
        }

        if (enableReservedSqlPointCut(interfaceSet, "com.ibm.db2.jcc.DB2PreparedStatement") || classPreparedStatement.contains(clazz)) {
            return PreparedStatementHelper.patch(clazz, null, null, classAll.containsBySuperClassName(clazz));
        }

        if (enableReservedSqlPointCut(interfaceSet, "com.ibm.db2.jcc.DB2CallableStatement") || classCallableStatement.contains(clazz)) {
            return CallableStatementHelper.patch(clazz, useFiled(clazz), classAll.containsBySuperClassName(clazz));
        }

        if (enableReservedSqlPointCut(interfaceSet, "com.ibm.db2.jcc.DB2ResultSet") || classResultSet.contains(clazz)) {
            return ResultSetHelper.patch(clazz);
        }
        return false;
    }

    /**
     * Returns false when any method's full descriptor starts with execute, or when the class is
     * DB2CallableStatement itself; otherwise it returns true. The result is passed to
     * CallableStatementHelper.
     */
    private boolean useFiled(ClassWrapper classWrapper) {
        for (MethodWrapper methodWrapper : classWrapper.methodWrappers) {
            if (methodWrapper.getFullDescriptor().startsWith("execute")) {
                return false;
            }
        }

        if (classWrapper.getClassName().equals("com.ibm.db2.jcc.DB2CallableStatement")) {
            return false;
        }

        return true;
    }

    private boolean enableReservedSqlPointCut(StringSet stringSet, String value) {
        // The flag is read from ConfigCache on every call, together with the interface test.
        return ConfigCache.getBoolean("enable_reserved_sql_pointcut") && stringSet.contains(value);
    }
}
