/*
 * Builds the grouping key for error counts from an error-to-transaction relation.
 */
package aries.runtime.statistic;

import aries.lang.profile.ErrorAndTransactionRelation;

public class ErrorStatisticFactory {
    private ErrorStatisticFactory() {
    }

    public static ErrorStatisticKey keyOf(ErrorAndTransactionRelation relation){
        // The service name hash fills the application slot, and async is always false here.
        return new ErrorStatisticKey(relation.serviceNameHash, relation.error.errorType, false);
    }
}
