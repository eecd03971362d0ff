/*
 * Combines two remote-call values for the same key into a new value; both inputs are left
 * unchanged, since all their fields are final.
 */
package aries.runtime.statistic;

import aries.runtime.util.SumFromTwoData;

public class RemoteCallStatisticValueMerger {
    private RemoteCallStatisticValueMerger() {
    }

    public static RemoteCallStatisticValue merge(RemoteCallStatisticValue a, RemoteCallStatisticValue b) {
        long responseTimeSquareSumOrN1 = SumFromTwoData.calcOrN1V2(a, b, v -> v.callCount, v -> v.responseTimeSquareSumOrN1);
        long callCount = a.callCount + b.callCount;
        long responseTimeSum = a.responseTimeSum + b.responseTimeSum;
        long failureCount = a.failureCount + b.failureCount;
        // Example: a = (3 calls, sum 30, 1 failure, max 15) and b = (2, 10, 0, 6) merge to (5, 40,
        // 1, 15); a negative max on one side loses to any non-negative one.
        long maxResponseTimeOrN1 = Math.max(a.maxResponseTimeOrN1, b.maxResponseTimeOrN1);
        return new RemoteCallStatisticValue(callCount, responseTimeSum, failureCount, maxResponseTimeOrN1,
          responseTimeSquareSumOrN1);
    }
}
