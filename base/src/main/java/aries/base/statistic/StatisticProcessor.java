/*
 * Static facade that forwards statistic events to one pluggable IStatisticProcessor. Until set
 * installs an implementation, the built-in default discards every event, so callers may report
 * data before any processor exists.
 */
package aries.base.statistic;

import aries.lang.profile.ErrorAndTransactionRelation;
import aries.lang.profile.PiExternalCall;
import aries.lang.profile.PiSql;

public class StatisticProcessor {

    /**
     * Held statically and replaced by set; every add method reads it at call time, so events go to
     * whichever processor was installed last.
     */
    private static IStatisticProcessor processor = new IStatisticProcessor() {
        @Override
        public void addApplication(Object transactionMarshalData) {
        }

        @Override
        public void addSql(Object activeObject, PiSql sql) {
        }

        @Override
        public void addExternalCall(Object activeObject, PiExternalCall externalCall) {
        }

        @Override
        public void addError(ErrorAndTransactionRelation errorAndTransactionRelation) {
        }
    };

    private StatisticProcessor() {
    }

    /**
     * A null argument is ignored, which keeps the current processor instead of leaving a null
     * field for the add methods to dereference.
     */
    public static void set(IStatisticProcessor impl) {
        if (impl != null) {
            processor = impl;
        }
    }

    public static void addApplication(Object transactionMarshalData) {
        processor.addApplication(transactionMarshalData);
    }

    public static void addSql(Object activeObject, PiSql sql) {
        processor.addSql(activeObject, sql);
    }

    public static void addExternalCall(Object activeObject, PiExternalCall externalCall) {
        processor.addExternalCall(activeObject, externalCall);
    }

    public static void addError(ErrorAndTransactionRelation errorAndTransactionRelation) {
        processor.addError(errorAndTransactionRelation);
    }
}
