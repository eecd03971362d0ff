/*
 * Marks the dispatch method of com.lambdaworks.redis.AbstractRedisAsyncCommands for bytecode
 * patching when enable_redis is on. The constructor binds a PatchExecutor to LettuceElderType and
 * calls refresh, which rebuilds classSelector from configuration. isTarget checks that selector by
 * class name. perform first applies the filter, then finds the method selector and patches each
 * method that passes validation and the descriptor check.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.PatchExecutor;
import aries.control.bci.type.LettuceElderType;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class LettuceElderPointCut extends AbstractPointCut
{

    public LettuceElderPointCut() {
        patchExecutor = new PatchExecutor(this.getClass(),LettuceElderType.TYPE);
        refresh();
    }

    @Override
    public void refresh() {
        // Starting empty on each refresh lets a configuration change remove the target as well as
        // add it.
        classSelector = ClassSelector.create(new String[0]);
        if (ConfigCache.getBoolean("enable_redis"))
            reserve();
        filter().refresh();
    }

    @Override
    public boolean isTarget(String className) {
        return classSelector.byClass(className) != null;
    }

    private void reserve() {
        // The descriptor limits the match to dispatch taking a RedisCommand and returning an
        // AsyncCommand.
        classSelector.add("com.lambdaworks.redis.AbstractRedisAsyncCommands", "dispatch(Lcom/lambdaworks/redis/protocol/RedisCommand;)Lcom/lambdaworks/redis/protocol/AsyncCommand;");
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper clazz)
    {
        // Filter rejection returns false before any selector lookup, so the class is left
        // unchanged.
        if (!filter().allow(clazz))
            return false;
        return perform(clazz);
    }

    private boolean perform(ClassWrapper clazz) {
        MethodSelector selector = findByOrNull(clazz);
        return selector != null && patch(clazz, selector);
    }

    private boolean patch(ClassWrapper clazz, MethodSelector selector) {
        // Both conditions must hold per method; the validator sees the class name and the current
        // filter.
        return patchExecutor.patch(clazz, selector, (m, c, s) -> PointCutValidator.validation(filter(), c.getClassName(), m)
                                                              && AsmPointCutUtility.isMethodOk(m, s));
    }
}
