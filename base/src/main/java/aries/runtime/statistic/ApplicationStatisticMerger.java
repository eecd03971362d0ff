/*
 * Merges two per-application statistic values into one, field by field, so it can be passed
 * wherever a BinaryOperator is expected.
 */
package aries.runtime.statistic;

import aries.runtime.util.SumFromTwoData;

import java.util.function.BinaryOperator;

public class ApplicationStatisticMerger {
    private ApplicationStatisticMerger() {
    }

    /**
     * Counts and time sums are added (long addition wraps on overflow), the peak response time
     * takes the larger side, and the square sum is combined by SumFromTwoData.calcOrN1V2 from each
     * side's callCount and square sum.
     */
    public static final BinaryOperator<ApplicationStatisticValue> INSTANCE = (a, b) ->
      new ApplicationStatisticValue(a.callCount + b.callCount, a.responseTimeSum + b.responseTimeSum,
        a.cpuTimeSum + b.cpuTimeSum, a.failureCount + b.failureCount, a.sqlCount + b.sqlCount,
        a.sqlTimeSum + b.sqlTimeSum, a.externalCallCount + b.externalCallCount, a.externalCallTimeSum + b.externalCallTimeSum, a.fetchCount + b.fetchCount, a.fetchTimeSum + b.fetchTimeSum, Math.max(a.maxResponseTime, b.maxResponseTime),
        SumFromTwoData.calcOrN1V2(a, b, dataPart -> dataPart.callCount, dataPart -> dataPart.responseTimeSquareSumOrN1));
}
