/*
 * Immutable metrics for a group of remote calls: count, time sum, failures, peak time and a square
 * sum of response times.
 */
package aries.runtime.statistic;

import aries.util.ObjectToStringV2;

public class RemoteCallStatisticValue {
    public final long callCount;
    public final long responseTimeSum;
    public final long failureCount;
    /**
     * Merged by maximum, so after merging it holds the slowest single call of either side.
     */
    public final long maxResponseTimeOrN1;
    public final long responseTimeSquareSumOrN1;

    public RemoteCallStatisticValue(long callCount, long responseTimeSum, long failureCount, long maxResponseTimeOrN1, long responseTimeSquareSumOrN1) {
        this.callCount = callCount;
        this.responseTimeSum = responseTimeSum;
        this.failureCount = failureCount;
        this.maxResponseTimeOrN1 = maxResponseTimeOrN1;
        this.responseTimeSquareSumOrN1 = responseTimeSquareSumOrN1;
    }

    @Override
    public String toString() {
        return ObjectToStringV2.toString(this);
    }
}
