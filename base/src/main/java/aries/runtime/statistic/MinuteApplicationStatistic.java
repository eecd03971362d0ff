/*
 * One application's statistic for a collection time, identified by application hash and async
 * flag, with the merged metrics held in dataPart.
 */
package aries.runtime.statistic;

import aries.util.ObjectToStringV2;

public class MinuteApplicationStatistic {
    public final int applicationNameHash;
    public final boolean async;
    public final ApplicationStatisticValue dataPart;
    public final long collectTime;

    public MinuteApplicationStatistic(int applicationNameHash, boolean async, ApplicationStatisticValue dataPart, long collectTime) {
        this.applicationNameHash = applicationNameHash;
        this.async = async;
        // The value object is kept by reference, not copied.
        this.dataPart = dataPart;
        this.collectTime = collectTime;
    }

    /**
     * Unpacks an ApplicationStatisticKey into the two key fields, so a caller that grouped values
     * by key can build a record directly.
     */
    public MinuteApplicationStatistic(ApplicationStatisticKey key, ApplicationStatisticValue dataPart, long collectTime) {
        this(key.applicationNameHash, key.async, dataPart, collectTime);
    }

    @Override
    public String toString() {
        return ObjectToStringV2.toString(this);
    }
}
