/*
 * Turns finished transactions, SQL calls, external calls and errors into keyed statistic values.
 * It adds each one to the matching AgentStatisticKeeper statistic along with that statistic's
 * configured key limit. Every method returns without recording anything when
 * collect_statistic_on_agent is off. The SQL and external call methods also skip a null active
 * object, since their keys are built from it.
 */
package aries.runtime.statistic;

import aries.base.config.Config;
import aries.base.statistic.IStatisticProcessor;
import aries.lang.profile.ErrorAndTransactionRelation;
import aries.lang.profile.PiExternalCall;
import aries.lang.profile.PiSql;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.service.TransactionMarshalData;

public class AgentStatisticProcessor implements IStatisticProcessor {
    public static final AgentStatisticProcessor INSTANCE = new AgentStatisticProcessor();

    private AgentStatisticProcessor() {}

    @Override
    public void addApplication(Object transactionMarshalData) {
        // The flag is read on every call, so changing it takes effect for the next transaction.
        if (! Config.collect_statistic_on_agent) {
            return;
        }

        // The argument must be a TransactionMarshalData; anything else fails with
        // ClassCastException.
        TransactionMarshalData t = (TransactionMarshalData) transactionMarshalData;

        addIfPossible(
            AgentStatisticKeeper.APPLICATION,
            ApplicationStatisticFactory.keyOf(t),
            ApplicationStatisticFactory.valueOf(t),
            Config.application_statistic_max_count
        );
    }

    @Override
    public void addSql(Object activeObject, PiSql sql) {
        if (!Config.collect_statistic_on_agent || activeObject == null) {
            return;
        }
        ActiveObject o = (ActiveObject) activeObject;

        addIfPossible(
            AgentStatisticKeeper.SQL,
            RemoteCallStatisticFactory.keyOf(o, sql),
            RemoteCallStatisticFactory.valueOf(sql),
            Config.sql_statistic_max_count
        );
    }

    @Override
    public void addExternalCall(Object activeObject, PiExternalCall externalCall) {
        if (!Config.collect_statistic_on_agent || activeObject == null) {
            return;
        }
        ActiveObject o = (ActiveObject) activeObject;

        addIfPossible(
            AgentStatisticKeeper.EXTERNAL_CALL,
            RemoteCallStatisticFactory.keyOf(o, externalCall),
            RemoteCallStatisticFactory.valueOf(externalCall),
            Config.external_call_statistic_max_count
        );
    }

    @Override
    public void addError(ErrorAndTransactionRelation relation) {
        if (! Config.collect_statistic_on_agent) {
            return;
        }

        // Each error adds a count of 1, which ErrorStatisticMerger combines with earlier values
        // for the same key.
        addIfPossible(
            AgentStatisticKeeper.ERROR,
            ErrorStatisticFactory.keyOf(relation),
            1,
            Config.error_statistic_max_count
        );
    }

    /**
     * All four paths go through this one call, which passes the limit on to AgentStatistic.add.
     */
    private <K, V, T> void addIfPossible(AgentStatistic<K, V, T> statistic, K key, V value, int limit) {
        statistic.add(key, value, limit);
    }
}
