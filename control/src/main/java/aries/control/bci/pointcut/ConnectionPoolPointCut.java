/*
 * Patches getConnection on known connection-pool DataSource classes with the connection-pool patch
 * type. refresh starts from an empty selector and adds the reserved pool classes only when
 * enable_reserved_connection_pool_pointcut is true. With the flag off, no class is selected and
 * perform returns false. perform gets a method selector through findByOrNull and patches when one
 * is found.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.PatchExecutor;
import aries.control.bci.type.ConnectionPoolType;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class ConnectionPoolPointCut extends AbstractPointCut {

    public ConnectionPoolPointCut() {
        patchExecutor = new PatchExecutor(getClass(), ConnectionPoolType.TYPE);
        refresh();
    }

    @Override
    public void refresh() {
        // A fresh, empty selector replaces the one from any earlier refresh before the reserved
        // names are added again.
        classSelector = ClassSelector.create(new String[]{});
        if (ConfigCache.getBoolean("enable_reserved_connection_pool_pointcut")) {
            reserved();
        }
        filter().refresh();
    }

    private void reserved() {
        classSelector.add("com.zaxxer.hikari.HikariDataSource", "getConnection");
        classSelector.add("org.apache.tomcat.dbcp.dbcp.BasicDataSource", "getConnection");
        classSelector.add("org.apache.tomcat.dbcp.dbcp2.BasicDataSource", "getConnection");
        classSelector.add("org.apache.tomcat.jdbc.pool.DataSourceProxy", "getConnection");
        classSelector.add("org.apache.commons.dbcp.BasicDataSource", "getConnection");
        classSelector.add("org.apache.commons.dbcp2.BasicDataSource", "getConnection");
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper clazz) {
        MethodSelector selector = findByOrNull(clazz);
        return selector != null && patch(clazz, selector);
    }

    private boolean patch(ClassWrapper clazz, MethodSelector selector) {
        // perform does not call filter().allow first. Instead, the filter is passed into
        // PointCutValidator for each method inside this callback.
        return patchExecutor.patch(clazz, selector,
                (m, c, s) -> PointCutValidator.validation(filter(), c.getClassName(), m) && AsmPointCutUtility.isMethodOk(m, s));
    }
}
