/*
 * Instruments Jedis Connection.sendCommand when "enable_redis" is on, using a PatchExecutor bound
 * to RedisType. refresh rebuilds a single-entry selector. isTarget reports whether that selector
 * knows the class name. perform checks the filter, finds the selector and patches the methods that
 * pass the filter-based validator and AsmPointCutUtility.isMethodOk.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.PatchExecutor;
import aries.control.bci.type.RedisType;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class RedisPointCut extends AbstractPointCut {

    public RedisPointCut() {
        this.patchExecutor = new PatchExecutor(this.getClass(), RedisType.TYPE);
        refresh();
    }

    @Override
    public void refresh() {
        // The selector is replaced on each refresh, so the entry disappears when "enable_redis" is
        // turned off.
        this.classSelector = ClassSelector.create();
        if (ConfigCache.getBoolean("enable_redis")) {
            reserve();
        }
        filter().refresh();
    }

    @Override
    public boolean isTarget(String className) {
        // Target status comes only from a non-null selector for the exact class name.
        return classSelector.byClass(className) != null;
    }

    private void reserve() {
        // The descriptor pins sendCommand(ProtocolCommand, byte[][]) returning void, so other
        // sendCommand overloads do not match this entry.
        classSelector.add("redis.clients.jedis.Connection",
                "sendCommand(Lredis/clients/jedis/commands/ProtocolCommand;[[B)V");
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
        // The executor is called only when the class has a selector.
        return selector != null && patch(cw, selector);
    }

    private boolean patch(ClassWrapper cw, MethodSelector selector) {
        return patchExecutor.patch(cw, selector,
                (m, c, s) -> PointCutValidator.validation(filter(), c.getClassName(), m) &&
                        AsmPointCutUtility.isMethodOk(m, s));
    }

}
