/*
 * Immutable holder of one application's aggregated call metrics: call, failure, SQL, external-call
 * and fetch counts with their time sums, plus peak response time and a response-time square sum.
 * Each instance is built once through the twelve-argument constructor, and
 * ApplicationStatisticMerger combines instances by adding or maxing each field.
 */
package aries.runtime.statistic;

public class ApplicationStatisticValue {
    public final long callCount;
    public final long responseTimeSum;
    public final long cpuTimeSum;
    public final long failureCount;
    public final long sqlCount;

    public final long sqlTimeSum;
    public final long externalCallCount;
    public final long externalCallTimeSum;
    public final long fetchCount;
    public final long fetchTimeSum;
    /**
     * Merged by maximum rather than sum, so it stays the single slowest response across every
     * merged value.
     */
    public final long maxResponseTime;
    public final long responseTimeSquareSumOrN1;

    /**
     * Arguments are stored in declaration order with no checks; swapping two long parameters still
     * compiles, so call sites must keep this order.
     */
    public ApplicationStatisticValue(long callCount, long responseTimeSum, long cpuTimeSum, long failureCount, long sqlCount, long sqlTimeSum, long externalCallCount, long externalCallTimeSum, long fetchCount, long fetchTimeSum, long maxResponseTime, long responseTimeSquareSumOrN1) {
        this.callCount = callCount;
        this.responseTimeSum = responseTimeSum;
        this.cpuTimeSum = cpuTimeSum;
        this.failureCount = failureCount;
        this.sqlCount = sqlCount;
        this.sqlTimeSum = sqlTimeSum;
        this.externalCallCount = externalCallCount;
        this.externalCallTimeSum = externalCallTimeSum;
        this.fetchCount = fetchCount;
        this.fetchTimeSum = fetchTimeSum;
        this.maxResponseTime = maxResponseTime;
        this.responseTimeSquareSumOrN1 = responseTimeSquareSumOrN1;
    }
}
