package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.util.StringSetWrapper;
import aries.org.objectweb.asm.extend.ClassWrapper;

/**
 * Base of the JDBC driver pointcuts: the Statement, PreparedStatement, CallableStatement and ResultSet classes to patch
 * (reserved by each driver pointcut and configured by profile_sql_*), and the package of the driver (allowPackageName).
 */
public abstract class AbstractProfileSqlPointCut extends AbstractPointCut {

    protected String allowPackageName;
    protected final StringSetWrapper classAll = new StringSetWrapper();
    protected final StringSetWrapper classStatement = new StringSetWrapper();
    protected final StringSetWrapper classPreparedStatement = new StringSetWrapper();
    protected final StringSetWrapper classCallableStatement = new StringSetWrapper();
    protected final StringSetWrapper classResultSet = new StringSetWrapper();

    @Override
    public void refresh() {
        clear();
        addJdbcConfig();
        setClassAll();
        filter().refresh();
    }

    protected void clear() {
        classAll.clear();
        classStatement.clear();
        classPreparedStatement.clear();
        classCallableStatement.clear();
        classResultSet.clear();
    }

    protected void addJdbcConfig() {
        put(classStatement, "profile_sql_statement");
        put(classPreparedStatement, "profile_sql_preparedstatement");
        put(classCallableStatement, "profile_sql_callablestatement");
        put(classResultSet, "profile_sql_resultset");
    }

    private static void put(StringSetWrapper classes, String key) {
        for (String className : ConfigCache.getValues(key)) {
            classes.put(className.trim());
        }
    }

    protected void setClassAll() {
        classAll.putAll(classStatement);
        classAll.putAll(classPreparedStatement);
        classAll.putAll(classCallableStatement);
        classAll.putAll(classResultSet);
    }

    public boolean isTarget(ClassWrapper cw) {
        return classAll.contains(cw);
    }

    @Override
    public boolean isTarget(String className) {
        return classAll.contains(className);
    }

    @Override
    public String getPackageOrNull() {
        return allowPackageName;
    }
}
