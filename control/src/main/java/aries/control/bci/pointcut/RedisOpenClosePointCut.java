/*
 * Applies two patches to the same Jedis class when "enable_redis" is on. One executor, bound to
 * RedisOpenCloseType.START_TYPE, patches setDataSource. A second, bound to CLOSE_TYPE, patches
 * close. refresh fills two parallel selectors. perform runs the start patch first and attempts the
 * close patch only after it succeeds, so a true result means both patches were applied.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.PatchExecutor;
import aries.control.bci.type.RedisOpenCloseType;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class RedisOpenClosePointCut extends AbstractPointCut {

    /**
     * Second executor, bound to the close patch type; the inherited patchExecutor carries the
     * start type.
     */
    private final PatchExecutor closeExecutor;
    /**
     * Stays null until the constructor's refresh call assigns a selector.
     */
    private ClassSelector closeSelector = null;

    public RedisOpenClosePointCut() {
        this.patchExecutor = new PatchExecutor(this.getClass(), RedisOpenCloseType.START_TYPE);
        this.closeExecutor = new PatchExecutor(this.getClass(), RedisOpenCloseType.CLOSE_TYPE);
        refresh();
    }

    @Override
    public void refresh() {
        this.classSelector = ClassSelector.create();
        // Both selectors are recreated together so they stay in step; with "enable_redis" off,
        // both are empty.
        this.closeSelector = ClassSelector.create();
        if (ConfigCache.getBoolean("enable_redis")) {
            reserve();
        }
        filter().refresh();
    }

    @Override
    public boolean isTarget(String className) {
        return classSelector.byClass(className) != null;
    }

    private void reserve() {
        // The descriptor matches setDataSource(JedisPoolAbstract) returning void.
        classSelector.add("redis.clients.jedis.Jedis", "setDataSource(Lredis/clients/jedis/JedisPoolAbstract;)V");
        // Registers close()V on the same class name, so the close lookup in perform finds it for
        // Jedis.
        closeSelector.add("redis.clients.jedis.Jedis", "close()V");
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> classBeingRedifined, byte[] bytes, ClassWrapper cw) {
        if (!filter().allow(cw)) {
            return false;
        }
        return perform(cw);
    }

    private boolean perform(ClassWrapper cw) {
        var selector = findByOrNull(cw);
        // The close selector is fetched by the class's own name rather than through findByOrNull.
        // If the start patch fails, the close patch is skipped and false is returned.
        if (selector != null && patch(cw, selector)) {
            selector = closeSelector.byClass(cw.getClassName());
            return selector != null && closePatch(cw, selector);
        }
        return false;
    }

    private boolean patch(ClassWrapper cw, MethodSelector selector) {
        return patchExecutor.patch(cw, selector,
                (m, c, s) -> PointCutValidator.validation(filter(), c.getClassName(), m) &&
                        AsmPointCutUtility.isMethodOk(m, s));
    }

    private boolean closePatch(ClassWrapper cw, MethodSelector selector) {
        return closeExecutor.patch(cw, selector,
                (m, c, s) -> PointCutValidator.validation(filter(), c.getClassName(), m) &&
                        AsmPointCutUtility.isMethodOk(m, s));
    }

}
