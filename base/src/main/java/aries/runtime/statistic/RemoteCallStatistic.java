/*
 * Bundles a remote-call name key and call type with that call's metrics.
 */
package aries.runtime.statistic;

import aries.util.ObjectToStringV2;

public class RemoteCallStatistic {
    public final int remoteCallNameKey;
    public final byte remoteCallType;
    public final RemoteCallStatisticValue value;

    /**
     * The five numeric arguments go straight into a new RemoteCallStatisticValue in the same
     * order, so callers pass raw numbers instead of building the value themselves.
     */
    public RemoteCallStatistic(int remoteCallNameKey, byte remoteCallType, long callCount, long responseTimeSum,
                               long failureCount, long maxResponseTimeOrN1, long responseTimeSquareSumOrN1) {
        this.remoteCallNameKey = remoteCallNameKey;
        this.remoteCallType = remoteCallType;
        this.value = new RemoteCallStatisticValue(callCount, responseTimeSum, failureCount, maxResponseTimeOrN1, responseTimeSquareSumOrN1);
    }

    @Override
    public String toString() {
        return ObjectToStringV2.toString(this);
    }
}
