/*
 * Declares the callbacks that receive collected profiling data: marshalled transactions, SQL and
 * external calls tied to an active object, and error-transaction relations.
 */
package aries.base.statistic;

import aries.lang.profile.ErrorAndTransactionRelation;
import aries.lang.profile.PiExternalCall;
import aries.lang.profile.PiSql;

public interface IStatisticProcessor {
    void addApplication(Object transactionMarshalData);
    void addSql(Object activeObject, PiSql sql);
    void addExternalCall(Object activeObject, PiExternalCall externalCall);
    void addError(ErrorAndTransactionRelation errorAndTransactionRelation);
}
