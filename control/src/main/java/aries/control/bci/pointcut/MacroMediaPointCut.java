/*
 * Sets up SQL weaving for JDBC classes under the macromedia.jdbc package. refresh clears the
 * statement, prepared statement and result set registries, reloads JDBC configuration, adds three
 * fixed sqlserverbase classes when enable_coldfusion_sql_pointcut is on, and then rebuilds
 * classAll from them. perform weaves a class only when the filter allows it and classAll contains
 * it.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.WeaverUtils;
import aries.org.objectweb.asm.extend.ClassWrapper;

/**
 * MacroMedia SQL PointCut
 */
class MacroMediaPointCut extends AbstractSqlPointCut
{

    private static final String JDBC_PACKAGE = "macromedia.jdbc."; //NON-NLS

    MacroMediaPointCut() {
        // allowPackageName must be set before refresh runs.
        allowPackageName = JDBC_PACKAGE;
        refresh();
    }

    @Override
    public boolean isType(final Object o) {
        return o instanceof MacroMediaPointCut;
    }

    @Override
    public void refresh() {
        clear();
        addJdbcConfig();
        if (ConfigCache.getBoolean("enable_coldfusion_sql_pointcut"))
            reserve();
        // setClassAll comes last so classAll reflects every registry filled above.
        setClassAll();
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper clazz)
    {
        return filter().allow(clazz) && classAll.contains(clazz) && patch(clazz);
    }

    private boolean patch(ClassWrapper clazz) {
        // The sixth argument is true for every class here, whereas MariaSQLPointCut computes it
        // per class.
        return WeaverUtils.weaveAll(classStatement, classPreparedStatement, classCallableStatement, classResultSet,
                clazz, true, classAll.containsBySuperClassName(clazz));
    }

    private void reserve() {
        // No callable statement class is registered by this set.
        classStatement.put("macromedia.jdbc.sqlserverbase.dde7");
        classPreparedStatement.put("macromedia.jdbc.sqlserverbase.ddd2");
        classResultSet.put("macromedia.jdbc.sqlserverbase.ddea");
    }

}
