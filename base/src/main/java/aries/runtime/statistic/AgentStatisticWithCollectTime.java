/*
 * Pairs a drained statistic map with the time it is sent under, forming the single input that
 * converters turn into per-minute records.
 */
package aries.runtime.statistic;

import aries.util.ObjectToStringV2;

import java.util.Map;

public class AgentStatisticWithCollectTime<K, V> {
    public final Map<K, V> statistic;

    public final long collectTime;

    public AgentStatisticWithCollectTime(Map<K, V> statistic, long collectTime) {
        this.statistic = statistic;
        this.collectTime = collectTime;
    }

    @Override
    public String toString() {
        return ObjectToStringV2.toString(this);
    }
}
