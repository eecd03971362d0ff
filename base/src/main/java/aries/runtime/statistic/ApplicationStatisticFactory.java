/*
 * Builds the key and the single-transaction value that AgentStatisticProcessor.addApplication
 * feeds into the application statistic.
 */
package aries.runtime.statistic;

import aries.runtime.tracer.service.TransactionMarshalData;

public class ApplicationStatisticFactory {
    private ApplicationStatisticFactory() {}

    public static ApplicationStatisticKey keyOf(TransactionMarshalData transaction) {
        return new ApplicationStatisticKey(
            transaction.getServiceHash(),
            transaction.asyncCallerIdOrN1 != -1
        );
    }

    public static ApplicationStatisticValue valueOf(TransactionMarshalData transaction) {
        // Describes a single call: count 1, failure 1 when errorTypeOrZero is non-zero and 0
        // otherwise, and elapsedTime given in three positions so the per-call response fields
        // start equal.
        return new ApplicationStatisticValue(
            1,
            transaction.elapsedTime,
            transaction.cpuTime,
            transaction.errorTypeOrZero == 0 ? 0 : 1,
            transaction.sqlCount,
            transaction.sqlTime,
            transaction.externalCallCount,
            transaction.externalCallTime,
            transaction.fetchCount,
            transaction.fetchTime,
            transaction.elapsedTime,
            transaction.elapsedTime
        );
    }
}
