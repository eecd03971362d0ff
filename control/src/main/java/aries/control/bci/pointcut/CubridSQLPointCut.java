/*
 * Instruments CUBRID JDBC driver classes under the cubrid.jdbc. package. refresh clears the class
 * sets, adds the JDBC config, and adds the reserved driver names allowed by each enable flag. It
 * ends with setClassAll. perform patches a class that passes the filter and isTarget. patch tries
 * statement, then prepared-statement, then result-set weaving and stops at the first that
 * succeeds.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.WeaverUtils;
import aries.control.bci.asm.util.PreparedStatementHelper;
import aries.org.objectweb.asm.extend.ClassWrapper;

class CubridSQLPointCut extends AbstractProfileSqlPointCut {
    CubridSQLPointCut() {
        allowPackageName = "cubrid.jdbc.";
        refresh();
    }

    @Override
    public boolean isType(Object o) {
        return o instanceof CubridSQLPointCut;
    }

    @Override
    public void refresh() {
        clear();
        addJdbcConfig();
        // enable_reserved_sql_pointcut adds all groups. With it and a narrower flag both on, the
        // same name is put twice.
        if (ConfigCache.getBoolean("enable_reserved_sql_pointcut")) {
            reservedCubrid();
        }
        if (ConfigCache.getBoolean("enable_reserved_sql_statement")) {
            reservedCubridStatement();
        }
        if (ConfigCache.getBoolean("enable_reserved_sql_preparedstatement")) {
            reservedCubridPreparedStatement();
        }
        if (ConfigCache.getBoolean("enable_reserved_sql_callablestatement")) {
            reservedCubridCallableStatement();
        }
        if (ConfigCache.getBoolean("enable_reserved_sql_resultset")) {
            reservedCubridResultSet();
        }
        setClassAll();
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper clazz) {
        return filter().allow(clazz)
                && isTarget(clazz)
                && patch(clazz);
    }

    private boolean patch(ClassWrapper clazz) {
        boolean isPatch = WeaverUtils.weaveStatement(classStatement, clazz);
        // The short-circuiting || skips the prepared-statement weave once the statement weave
        // succeeded. The helper is given the descriptor Lcubrid/jdbc/jci/UStatement; and the field
        // name sql_stmt.
        isPatch = isPatch || WeaverUtils.weave(classPreparedStatement, clazz,
                () -> PreparedStatementHelper.patch(clazz, "Lcubrid/jdbc/jci/UStatement;", "sql_stmt", classAll.containsBySuperClassName(clazz)));
        return isPatch || WeaverUtils.weaveResultSet(classResultSet, clazz);
    }

    private void reservedCubrid() {
        reservedCubridStatement();
        reservedCubridPreparedStatement();
        reservedCubridCallableStatement();
        reservedCubridResultSet();
    }

    private void reservedCubridStatement() {
        classStatement.put("cubrid.jdbc.driver.CUBRIDStatement");
    }

    private void reservedCubridPreparedStatement() {
        classPreparedStatement.put("cubrid.jdbc.driver.CUBRIDPreparedStatement");
    }

    /**
     * Adds no names, so the callable-statement flag changes nothing for CUBRID.
     */
    private void reservedCubridCallableStatement() {
    }

    private void reservedCubridResultSet() {
        classResultSet.put("cubrid.jdbc.driver.CUBRIDResultSet");
    }
}
