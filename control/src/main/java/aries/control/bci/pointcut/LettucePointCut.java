/*
 * Marks write(RedisCommand) on io.lettuce.core classes for bytecode patching, bound to
 * LettuceType. refresh rebuilds classSelector from an empty start. enable_redis adds
 * DefaultEndpoint and enable_redis_cluster adds ClusterDistributionChannelWriter, and the two
 * flags act independently, so either, both or neither class may be targeted. perform applies the
 * filter, looks up the method selector for the class and patches each method that passes
 * validation and the descriptor check.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.PatchExecutor;
import aries.control.bci.type.LettuceType;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class LettucePointCut extends AbstractPointCut
{

    public LettucePointCut() {
        patchExecutor = new PatchExecutor(this.getClass(), LettuceType.TYPE);
        refresh();
    }

    @Override
    public void refresh() {
        // An empty selector with both flags off makes isTarget false for every class.
        classSelector = ClassSelector.create(new String[0]);
        if (ConfigCache.getBoolean("enable_redis"))
            reserve();
        // Checked separately from enable_redis; with both on, both writer classes are selected.
        if (ConfigCache.getBoolean("enable_redis_cluster"))
            reserveCluster();
        filter().refresh();
    }

    @Override
    public boolean isTarget(String className) {
        return classSelector.byClass(className) != null;
    }

    private void reserve() {
        // Both targets use the same write descriptor, taking and returning a RedisCommand.
        classSelector.add("io.lettuce.core.protocol.DefaultEndpoint",
                "write(Lio/lettuce/core/protocol/RedisCommand;)Lio/lettuce/core/protocol/RedisCommand;");
    }

    private void reserveCluster() {
        // The cluster writer is selected by class name alone, under the same method descriptor as
        // the endpoint.
        classSelector.add("io.lettuce.core.cluster.ClusterDistributionChannelWriter",
                "write(Lio/lettuce/core/protocol/RedisCommand;)Lio/lettuce/core/protocol/RedisCommand;");
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper clazz) {
        if (!filter().allow(clazz))
            return false;
        return perform(clazz);
    }

    private boolean perform(ClassWrapper clazz) {
        MethodSelector selector = findByOrNull(clazz);
        return selector != null && patch(clazz, selector);
    }

    private boolean patch(ClassWrapper clazz, MethodSelector selector) {
        // Per-method gate: validation under the filter, then a match against the selector s.
        return patchExecutor.patch(clazz, selector, (m, c, s) -> PointCutValidator.validation(filter(), c.getClassName(), m)
                                                              && AsmPointCutUtility.isMethodOk(m, s));
    }
}
