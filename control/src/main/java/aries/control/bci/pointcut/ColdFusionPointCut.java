/*
 * Instruments ColdFusion's JDBC statement classes, with allowPackageName set to
 * coldfusion.sql.imq. refresh clears the statement, prepared, callable and result-set class sets,
 * adds the JDBC config entries, and optionally adds the reserved ColdFusion names. It then calls
 * setClassAll last, after every name has been added. perform weaves a class only if the filter
 * allows it and isTarget accepts it.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.WeaverUtils;
import aries.org.objectweb.asm.extend.ClassWrapper;

class ColdFusionPointCut extends AbstractSqlPointCut {
    private static final String JDBC_PACKAGE = "coldfusion.sql.imq.";

    ColdFusionPointCut() {
        allowPackageName = JDBC_PACKAGE;
        refresh();
    }

    @Override
    public boolean isType(Object o) {
        return o instanceof ColdFusionPointCut;
    }

    @Override
    public void refresh() {
        clear();
        addJdbcConfig();
        if (ConfigCache.getBoolean("enable_coldfusion_sql_pointcut")) {
            reserve();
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
        // The last argument is whether classAll matches this class by its superclass name.
        return WeaverUtils.weaveAll(classStatement, classPreparedStatement, classCallableStatement, classResultSet,
                clazz, true, classAll.containsBySuperClassName(clazz));
    }

    /**
     * Runs only when enable_coldfusion_sql_pointcut is set. It covers both the imq driver classes
     * and the coldfusion.server.j2ee.sql JRun classes.
     */
    private void reserve() {
        classStatement.put("coldfusion.sql.imq.jdbcStatement");
        classPreparedStatement.put("coldfusion.sql.imq.jdbcPreparedStatement");
        classStatement.put("coldfusion.sql.imq.JRunStatement");
        classPreparedStatement.put("coldfusion.sql.imq.JRunPreparedStatement");
        classCallableStatement.put("coldfusion.sql.imq.JRunCallableStatement");

        // Coldfusion JDBC 구현
        classStatement.put("coldfusion.server.j2ee.sql.JRunStatement");
        classPreparedStatement.put("coldfusion.server.j2ee.sql.JRunPreparedStatement");
        classCallableStatement.put("coldfusion.server.j2ee.sql.JRunCallableStatement");
    }
}
