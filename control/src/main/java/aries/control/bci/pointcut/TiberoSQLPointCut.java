/*
 * Picks Tibero JDBC driver classes for SQL profiling and weaves them. The constructor sets the
 * allowed package prefix and then calls refresh. refresh clears the inherited class sets and adds
 * classes from the JDBC config. It then fills the statement, prepared statement, callable
 * statement and result set sets with Tibero class names, as config flags allow, and calls
 * setClassAll last. perform runs the filter, isTarget and patch in that order, so a class is woven
 * only if it passes all three.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.WeaverUtils;
import aries.org.objectweb.asm.extend.ClassWrapper;

/**
 * This class defines a PointCut to proxing tibero jdbc classes
 *
 */
class TiberoSQLPointCut extends AbstractProfileSqlPointCut {

    TiberoSQLPointCut() {
        // Assigned before refresh() so the prefix already holds its value when the first load runs
        // on the new object.
        allowPackageName = "com.tmax.tibero.jdbc.";
        refresh();
    }

    @Override
    public boolean isType(Object o) {
        // True for any TiberoSQLPointCut instance, so two such pointcuts count as the same type
        // whatever their loaded sets hold.
        return (o instanceof TiberoSQLPointCut);
    }

    @Override
    public void refresh() {
        // Clearing first means that a refresh after a config change drops classes whose flags are
        // now off, instead of adding on top of the old sets.
        clear();

        addJdbcConfig();

        // The master flag adds all four groups. If a per-group flag below is also on, the same
        // class names are put a second time.
        if (ConfigCache.getBoolean("enable_tibero_sql_pointcut"))
            reservedTibero();

        if (ConfigCache.getBoolean("enable_reserved_sql_statement"))
            reservedTiberoStatement();

        if (ConfigCache.getBoolean("enable_reserved_sql_preparedstatement"))
            reservedTiberoPreparedStatement();

        if (ConfigCache.getBoolean("enable_reserved_sql_callablestatement"))
            reservedTiberoCallableStatement();

        if (ConfigCache.getBoolean("enable_reserved_sql_resultset"))
            reservedTiberoResultSet();

        // Called only after all four sets are filled. patch later asks classAll whether a class's
        // superclass is listed.
        setClassAll();
    }

    @Override
    public boolean perform(ClassLoader loader,
                           Class<?> classBeingRedefined,
                           byte[] classfileBuffer,
                           ClassWrapper clazz) {

        // Short-circuit order: isTarget runs only for classes the filter allows, and patch only
        // for targets. The first false ends the check and is returned.
        return filter().allow(clazz) && isTarget(clazz) && patch(clazz);
    }

    private boolean patch(ClassWrapper clazz) {
        // Hands the four class sets, the class itself, the parameter-field decision and whether
        // the class's superclass is in classAll to WeaverUtils.weaveAll. Its result becomes
        // perform's result.
        return WeaverUtils.weaveAll(classStatement,
                classPreparedStatement,
                classCallableStatement,
                classResultSet,
                clazz,
                useField(clazz),
                classAll.containsBySuperClassName(clazz));
    }

    private boolean useField(ClassWrapper clazz) {
        // With use_parameter_field off, every class except the two driver-package prepared and
        // callable statement classes gets true. For example,
        // com.tmax.tibero.jdbc.driver.TbStatement gives true and
        // com.tmax.tibero.jdbc.driver.TbPreparedStatement gives false. With the flag on, every
        // class gives true.
        if (!ConfigCache.getBoolean("use_parameter_field"))
            return !clazz.getClassName().equals("com.tmax.tibero.jdbc.driver.TbPreparedStatement") &&
                   !clazz.getClassName().equals("com.tmax.tibero.jdbc.driver.TbCallableStatement");
        return true;
    }

    /**
     * Puts the same names as the four per-group methods, so it needs no names of its own.
     */
    private void reservedTibero() {
        // Statement
        reservedTiberoStatement();
        // Prepared Statement
        reservedTiberoPreparedStatement();
        // Callable Statement
        reservedTiberoCallableStatement();
        // Resultset
        reservedTiberoResultSet();
    }

    private void reservedTiberoStatement() {
        classStatement.put("com.tmax.tibero.jdbc.TbStatement");
        classStatement.put("com.tmax.tibero.jdbc.driver.TbStatement");
    }

    private void reservedTiberoPreparedStatement() {
        classPreparedStatement.put("com.tmax.tibero.jdbc.TbPreparedStatement");
        classPreparedStatement.put("com.tmax.tibero.jdbc.driver.TbPreparedStatement");
        classPreparedStatement.put("com.tmax.tibero.jdbc.driver.TbPreparedStatementImpl");
    }

    private void reservedTiberoCallableStatement() {
        classCallableStatement.put("com.tmax.tibero.jdbc.TbCallableStatement");
        classCallableStatement.put("com.tmax.tibero.jdbc.driver.TbCallableStatement");
        classCallableStatement.put("com.tmax.tibero.jdbc.driver.TbCallableStatementImpl");
    }

    private void reservedTiberoResultSet() {
        classResultSet.put("com.tmax.tibero.jdbc.TbResultSetBase");
        classResultSet.put("com.tmax.tibero.jdbc.driver.TbResultSetBase");
    }
}
