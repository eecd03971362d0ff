/*
 * One error count for a key and collection time, as produced by ErrorStatisticConverter and
 * written field by field by ErrorStatisticMarshaller.
 */
package aries.runtime.statistic;

import aries.util.ObjectToStringV2;

public class MinuteErrorStatistic {
    public ErrorStatisticKey key;
    public final int count;
    public final long collectTime;

    public MinuteErrorStatistic(ErrorStatisticKey key, int count, long collectTime) {
        this.key = key;
        this.count = count;
        this.collectTime = collectTime;
    }

    @Override
    public String toString() {
        return ObjectToStringV2.toString(this);
    }
}
