/*
 * Weaves JDBC classes that pass the filter and isTarget, trying in turn the Statement,
 * PreparedStatement, CallableStatement and ResultSet weavings, each keyed by its own inherited
 * class set. The results are joined with short-circuit ||, so once one weaving reports true the
 * later ones are not attempted. For the two SQL Server statement classes, executeQueryInternal is
 * put into the JdbcTargetMethod instance just before the Statement or PreparedStatement helper
 * runs.
 */
package aries.control.bci.pointcut;

import aries.control.bci.WeaverUtils;
import aries.control.bci.asm.util.PreparedStatementHelper;
import aries.control.bci.asm.util.StatementHelper;
import aries.org.objectweb.asm.extend.ClassWrapper;

class SqlPointCut extends AbstractSqlPointCut {

    /**
     * Obtained through getInstance; names put into it are recorded there, not on this pointcut.
     */
    private final JdbcTargetMethod jdbcTargetMethod = JdbcTargetMethod.getInstance();

    SqlPointCut() {
        refresh();
    }

    @Override
    public boolean isType(Object o) {
        // Uses instanceof, so a subclass of SqlPointCut also counts as this type.
        return o instanceof SqlPointCut;
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper clazz) {
        // Order matters: the filter and isTarget must both pass before any weaving is tried.
        return filter().allow(clazz) && isTarget(clazz) && patch(clazz);
    }

    private boolean patch(ClassWrapper clazz) {
        boolean isPatch = WeaverUtils.weave(classStatement, clazz, () -> {
            // Registering inside the callback means the name is added only if weave actually runs
            // the callback.
            internalExecuteQueryForMSSQL(clazz);
            return StatementHelper.patch(clazz);
        });

        isPatch = (isPatch || WeaverUtils.weave(classPreparedStatement, clazz, () -> {
            internalExecuteQueryForMSSQL(clazz);
            // The last argument tells the helper whether the class's superclass name is in
            // classAll.
            return PreparedStatementHelper.patch(clazz, true, this.classAll.containsBySuperClassName(clazz));
        }));

        // Skipped when an earlier weaving already returned true.
        isPatch = (isPatch || WeaverUtils.weaveCallableStatement(classCallableStatement, clazz, this.classAll.containsBySuperClassName(clazz)));

        return isPatch || WeaverUtils.weaveResultSet(classResultSet, clazz);
    }

    private void internalExecuteQueryForMSSQL(ClassWrapper clazz) {
        // Exact fully qualified names, so other SQL Server classes do not register the method.
        if ("com.microsoft.sqlserver.jdbc.SQLServerStatement".equals(clazz.getClassName()) ||
            "com.microsoft.sqlserver.jdbc.SQLServerPreparedStatement".equals(clazz.getClassName())) {
            jdbcTargetMethod.put("executeQueryInternal");
        }
    }
}
