/*
 * Accumulates keyed statistic values between sends and turns them into one marshalled payload. add
 * queues each merge onto STATISTIC_PROCESSOR, where KeyedStatisticCollector combines values for
 * equal keys with the supplied merger. toBytesByConsuming drains the collector, wraps the map with
 * the collect time, converts it and marshals the result. rootRawDataType tells the sender which
 * record type the bytes are.
 */
package aries.runtime.statistic;

import aries.base.log.Logger;
import aries.runtime.RuntimeModuleExecutors;
import aries.util.EmptyImmutableByteArray;
import aries.util.ImmutableByteArray;
import aries.util.KeyedStatisticCollector;
import aries.util.Marshaller;
import aries.util.Pair;

import java.util.Map;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;

public class AgentStatistic<K, V, R> {
    private final KeyedStatisticCollector<K, V> collector;

    private final Marshaller<R> marshaller;

    private final Function<AgentStatisticWithCollectTime<K, V>, R> converter;

    private final int rootRawDataType;

    public AgentStatistic(
        BinaryOperator<V> merger,
        Marshaller<R> marshaller,
        Function<AgentStatisticWithCollectTime<K, V>, R> converter,
        int rootRawDataType
    ) {
        this.collector = new KeyedStatisticCollector<>(merger);
        this.marshaller = marshaller;
        this.converter = converter;
        this.rootRawDataType = rootRawDataType;
    }

    /**
     * The work runs later on STATISTIC_PROCESSOR, so getAll may not show a value right after add
     * returns.
     */
    public void add(K key, V value, int limit) {
        RuntimeModuleExecutors.STATISTIC_PROCESSOR.execute(() -> {
            // New keys are refused only once size is above limit, so up to limit + 1 keys can
            // exist: with limit 2, sizes 0, 1 and 2 accept a new key and size 3 refuses it. Known
            // keys always merge, and a null value is always dropped.
            if ((collector.getSize() > limit && !getAll().containsKey(key)) || value == null) {
                Logger.info("I041", "statistic collector size=" + collector.getSize() +", limit=" + limit, 60);
                return;
            }

            collector.add(key, value);
        });
    }

    /**
     * The supplier runs on the caller's thread at once; only the merge is deferred.
     */
    public void add(Supplier<Pair<K, V>> supplier, int limit) {
        Pair<K, V> keyValue = supplier.get();
        add(keyValue.v1, keyValue.v2, limit);
    }

    public Map<K, V> getAll() {
        return collector.getAll();
    }

    /**
     * popAll leaves the collector empty for the next round; an empty drain returns an empty array,
     * which the sender skips.
     */
    public ImmutableByteArray toBytesByConsuming(long collectTime) {
        AgentStatisticWithCollectTime<K, V> all = new AgentStatisticWithCollectTime<>(collector.popAll(), collectTime);

        if (all.statistic.isEmpty()) return EmptyImmutableByteArray.INSTANCE;
        return marshaller.marshall(converter.apply(all));
    }

    public int getRootRawDataType() {
        return rootRawDataType;
    }

    @Override
    public String toString() {
        return "type=" + rootRawDataType + ", length=" + collector.getAll().size();
    }
}
