/*
 * Patches the points where JDBC connections are obtained and released. perform first asks the
 * filter. A class that ConnectionFilter reports as a DataSource gets only its getConnection
 * methods patched. Any other class may get both a get and a close patch; each needs a method
 * selector from the inherited connectionGet or connectionClose and a positive ConnectionFilter
 * check. Two PatchExecutors keep the get and close patch types apart, and three callbacks decide
 * per method whether it is patched. Any successful patch leads to BootClassPointCut.trigger.
 */
package aries.control.bci.pointcut;

import aries.base.log.Logger;
import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.PatchCallback;
import aries.control.bci.PatchExecutor;
import aries.control.bci.asm.util.HookingUtils;
import aries.control.bci.filter.ConnectionFilter;
import aries.control.bci.type.CloseConnectionType;
import aries.control.bci.type.GetConnectionType;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class ConnectionPointCut extends AbstractConnectionPointCut {
    private final PatchExecutor patchGetExecutor;
    private final PatchExecutor patchCloseExecutor;
    private final PatchCallback openConnectionCallback;
    private final PatchCallback openDataSourceConnectionCallback;
    private final PatchCallback releaseConnectionCallback;

    public ConnectionPointCut() {
        patchGetExecutor = new PatchExecutor(getClass().getSimpleName(), GetConnectionType.TYPE);
        patchCloseExecutor = new PatchExecutor(getClass().getSimpleName(), CloseConnectionType.TYPE);
        // The open and release callbacks use the same test: PointCutValidator must accept the
        // method and AsmPointCutUtility.isMethodOk must match it against the selector s.
        openConnectionCallback = (m, c, s) -> PointCutValidator.validation(c.getClassName(), m)
                && AsmPointCutUtility.isMethodOk(m, s);
        // DataSource methods are picked by name and signature, not by a selector. Only
        // getConnection() and getConnection(String,String) pass, so getConnection(int) is rejected
        // after the name check. Each accepted method is logged.
        openDataSourceConnectionCallback = (m, c, s) -> {
            if ("getConnection".equals(m.mn.name)) {
                if (PointCutValidator.validation(c.getClassName(), m)) {
                    String methodName = HookingUtils.makeSimpleMethodInfo(m.mn);
                    if ("getConnection()".equals(methodName) || "getConnection(String,String)".equals(methodName)) {
                        Logger.info(
                                "I001", "[BCI ConnectionPointCut] JDBC DataSource(Type3) getConnection = "
                                        + c.getClassName() + "." + m.getFullDescriptor());
                        return true;
                    }
                }
            }
            return false;
        };
        releaseConnectionCallback = (m, c, s) -> PointCutValidator.validation(c.getClassName(), m)
                && AsmPointCutUtility.isMethodOk(m, s);
        refresh();
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper clazz) {
        if (!filter().allow(clazz)) {
            return false;
        }
        boolean isPatched = false;
        // DataSource classes skip the get and close selector path entirely, even if they also
        // appear in connectionGet or connectionClose.
        if (ConnectionFilter.isADataSource(clazz.getClassName())) {
            isPatched = openDataSourceConnection(clazz);
        } else {
            MethodSelector selector = connectionGet.byClass(clazz.getClassName());
            if (selector != null && ConnectionFilter.isAGetClass(clazz.getClassName())) {
                isPatched = openConnection(clazz, selector);
            }
            selector = connectionClose.byClass(clazz.getClassName());
            if (selector != null && ConnectionFilter.isACloseClass(clazz.getClassName())) {
                // The |= keeps a successful get patch from being lost when the close patch returns
                // false.
                isPatched |= releaseConnection(clazz, selector);
            }
        }
        // trigger runs only when at least one patch succeeded in this call.
        if (isPatched) {
            BootClassPointCut.trigger();
        }
        return isPatched;
    }

    private boolean openDataSourceConnection(ClassWrapper clazz) {
        // The selector is null here because openDataSourceConnectionCallback never reads its s
        // argument and chooses methods itself.
        return patchGetExecutor.patch(clazz, null, openDataSourceConnectionCallback);
    }

    private boolean openConnection(ClassWrapper clazz, MethodSelector selector) {
        return patchGetExecutor.patch(clazz, selector, openConnectionCallback);
    }

    private boolean releaseConnection(ClassWrapper clazz, MethodSelector selector) {
        return patchCloseExecutor.patch(clazz, selector, releaseConnectionCallback);
    }
}
