/*
 * Turns one traced SQL statement or external call into a key and a single-call value, ready to be
 * merged into per-minute remote-call totals.
 */
package aries.runtime.statistic;

import aries.lang.profile.PiExternalCall;
import aries.lang.profile.PiSql;
import aries.runtime.tracer.ActiveObject;

public class RemoteCallStatisticFactory {
    private RemoteCallStatisticFactory() {
    }

    public static RemoteCallStatisticKey keyOf(ActiveObject o, PiSql sql) {
        // The call counts as async whenever asyncCallerIdOrN1 is not -1; for SQL, the statement
        // key and executeMethod fill the name hash and type slots.
        return new RemoteCallStatisticKey(o.serviceHash, sql.key, sql.executeMethod, o.asyncCallerIdOrN1 != -1);
    }

    public static RemoteCallStatisticKey keyOf(ActiveObject o, PiExternalCall externalCall) {
        return new RemoteCallStatisticKey(o.serviceHash, externalCall.namingHash, externalCall.xtype, o.asyncCallerIdOrN1 != -1);
    }

    public static RemoteCallStatisticValue valueOf(PiSql sql) {
        // Describes one call: count 1, sum and max taken from its time, and a failure only when
        // errTextKey equals 1.
        return new RemoteCallStatisticValue(1, sql.time, sql.errTextKey == 1 ? 1 : 0, sql.time, sql.time);
    }

    public static RemoteCallStatisticValue valueOf(PiExternalCall externalCall) {
        return new RemoteCallStatisticValue(1, externalCall.time, externalCall.errTextKey == 1 ? 1 : 0, externalCall.time, externalCall.time);
    }
}
