/*
 * Pairs a remote-call key with its merged value and collection time; RemoteCallStatisticConverter
 * builds these records and RemoteCallStatisticMarshaller reads the three parts directly to write
 * each field.
 */
package aries.runtime.statistic;

import aries.util.ObjectToStringV2;

public class MinuteRemoteCallStatistic {
    public final RemoteCallStatisticKey key;
    public final RemoteCallStatisticValue statistic;
    public final long collectTime;

    public MinuteRemoteCallStatistic(RemoteCallStatisticKey key, RemoteCallStatisticValue statistic, long collectTime) {
        this.key = key;
        this.statistic = statistic;
        this.collectTime = collectTime;
    }

    @Override
    public String toString() {
        return ObjectToStringV2.toString(this);
    }
}
