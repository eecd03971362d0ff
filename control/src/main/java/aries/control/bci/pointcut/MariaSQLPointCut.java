/*
 * Sets up SQL profiling weaves for MariaDB JDBC classes under org.mariadb. refresh clears the four
 * class registries, reloads JDBC configuration and then fills the registries from configuration
 * flags. enable_reserved_sql_pointcut adds every group, and each of the four other flags adds one
 * group. setClassAll then gathers them into classAll. perform weaves a class that passes the
 * filter and isTarget, passing WeaverUtils.weaveAll a per-class flag from useFiled and whether
 * classAll holds the class by superclass name.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.WeaverUtils;
import aries.org.objectweb.asm.extend.ClassWrapper;

/**
 * Maria(MariaDB) SQL PointCut
 */
class MariaSQLPointCut extends AbstractProfileSqlPointCut
{

    MariaSQLPointCut() {
        // Set before refresh so the package limit is in place when the registries are built.
        allowPackageName = "org.mariadb.";
        refresh();
    }

    @Override
    public boolean isType(final Object o) {
        return o instanceof MariaSQLPointCut;
    }

    @Override
    public void refresh() {
        clear();
        addJdbcConfig();
        // The flags overlap: with this flag and enable_reserved_sql_statement both on, the
        // statement classes are put twice, and the outcome of a duplicate put rests on the
        // registry.
        if (ConfigCache.getBoolean("enable_reserved_sql_pointcut"))
            reservedMariaDb();
        if (ConfigCache.getBoolean("enable_reserved_sql_statement"))
            reservedMariaDbStatement();
        if (ConfigCache.getBoolean("enable_reserved_sql_preparedstatement"))
            reservedMariaDbPreparedStatement();
        if (ConfigCache.getBoolean("enable_reserved_sql_callablestatement"))
            reservedMariaDbCallableStatement();
        if (ConfigCache.getBoolean("enable_reserved_sql_resultset"))
            reservedMariaDbResultSet();
        // Runs after all groups are added, so classAll covers whatever the flags selected.
        setClassAll();
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper clazz)
    {
        // The checks short-circuit in order, so patch runs only for an allowed, targeted class.
        return filter().allow(clazz) && isTarget(clazz) && patch(clazz);
    }

    private boolean patch(ClassWrapper clazz) {
        // The sixth argument varies per class: false for the six prepared statement classes listed
        // in useFiled, true otherwise.
        return WeaverUtils.weaveAll(classStatement, classPreparedStatement, classCallableStatement, classResultSet,
                clazz, useFiled(clazz.getClassName()), classAll.containsBySuperClassName(clazz));
    }

    private boolean useFiled(String name) {

        // Returns false for a null name and for the six exact names below. For example,
        // org.mariadb.jdbc.ClientPreparedStatement gives false, while
        // org.mariadb.jdbc.BasePrepareStatement gives true even though it is also a prepared
        // statement class.
        return name != null && !name.equals("org.mariadb.jdbc.MariaDbClientPreparedStatement")
                && !name.equals("org.mariadb.jdbc.MariaDbServerPreparedStatement")
                && !name.equals("org.mariadb.jdbc.MariaDbPreparedStatementClient")
                && !name.equals("org.mariadb.jdbc.MariaDbPreparedStatementServer")
                && !name.equals("org.mariadb.jdbc.ClientSidePreparedStatement")
                && !name.equals("org.mariadb.jdbc.ClientPreparedStatement");
    }

    private void reservedMariaDb() {
        // Calls each group adder once, so this flag equals turning on all four group flags.
        reservedMariaDbStatement();
        reservedMariaDbPreparedStatement();
        reservedMariaDbCallableStatement();
        reservedMariaDbResultSet();
    }

    private void reservedMariaDbStatement() {
        // Several class names are listed because any of them may exist in the driver being loaded;
        // names absent from it never match.
        classStatement.put("org.mariadb.jdbc.MySQLStatement");
        classStatement.put("org.mariadb.jdbc.MariaDbStatement");
        classStatement.put("org.mariadb.jdbc.Statement");
    }

    private void reservedMariaDbPreparedStatement() {
        // Eleven prepared statement names, six of which also appear in useFiled.
        classPreparedStatement.put("org.mariadb.jdbc.MySQLPreparedStatement");
        classPreparedStatement.put("org.mariadb.jdbc.AbstractMariaDbPrepareStatement");
        classPreparedStatement.put("org.mariadb.jdbc.AbstractPrepareStatement");
        classPreparedStatement.put("org.mariadb.jdbc.MariaDbClientPreparedStatement");
        classPreparedStatement.put("org.mariadb.jdbc.MariaDbServerPreparedStatement");
        classPreparedStatement.put("org.mariadb.jdbc.BasePrepareStatement");
        classPreparedStatement.put("org.mariadb.jdbc.MariaDbPreparedStatementClient");
        classPreparedStatement.put("org.mariadb.jdbc.MariaDbPreparedStatementServer");
        classPreparedStatement.put("org.mariadb.jdbc.ClientSidePreparedStatement");
        classPreparedStatement.put("org.mariadb.jdbc.BasePreparedStatement");
        classPreparedStatement.put("org.mariadb.jdbc.ClientPreparedStatement");
    }

    private void reservedMariaDbCallableStatement() {
        // Two callable statement names.
        classCallableStatement.put("org.mariadb.jdbc.MariaDbCallableStatement");
        classCallableStatement.put("org.mariadb.jdbc.BaseCallableStatement");
    }

    private void reservedMariaDbResultSet() {
        // Result set classes from several package layouts, from internal.queryresults to
        // client.result.
        classResultSet.put("org.mariadb.jdbc.internal.queryresults.resultset.MariaSelectResultSet");
        classResultSet.put("org.mariadb.jdbc.internal.com.read.resultset.SelectResultSet");
        classResultSet.put("org.mariadb.jdbc.MySQLResultSet");
        classResultSet.put("org.mariadb.jdbc.MariaDbResultSet");
        classResultSet.put("org.mariadb.jdbc.client.result.Result");
        classResultSet.put("org.mariadb.jdbc.client.result.CompleteResult");
        classResultSet.put("org.mariadb.jdbc.client.result.StreamingResult");
    }
}
