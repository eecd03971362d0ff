/*
 * Holds the four shared statistics the agent collects and sends: application totals, SQL calls,
 * external calls and errors. Each has its own merger, marshaller, converter and root raw data
 * type, namely 29, 30, 31 and 32. SQL and EXTERNAL_CALL use the same key, value and helper types,
 * so only their type codes keep the two streams apart.
 */
package aries.runtime.statistic;

import java.util.List;

public class AgentStatisticKeeper {
    public static final AgentStatistic<ApplicationStatisticKey, ApplicationStatisticValue, List<MinuteApplicationStatistic>>
            APPLICATION = new AgentStatistic<>(
                    ApplicationStatisticMerger.INSTANCE,
                    ApplicationStatisticMarshaller.INSTANCE,
                    ApplicationStatisticConverter.INSTANCE,
                    AgentStatisticType.APPLICATION.rootRawDataType
    );

    public static final AgentStatistic<RemoteCallStatisticKey, RemoteCallStatisticValue, List<MinuteRemoteCallStatistic>>
            SQL = new AgentStatistic<>(
                    RemoteCallStatisticMerger.INSTANCE,
                    RemoteCallStatisticMarshaller.INSTANCE,
                    RemoteCallStatisticConverter.INSTANCE,
                    30
    );

    public static final AgentStatistic<RemoteCallStatisticKey, RemoteCallStatisticValue, List<MinuteRemoteCallStatistic>>
            EXTERNAL_CALL = new AgentStatistic<>(
                    RemoteCallStatisticMerger.INSTANCE,
                    RemoteCallStatisticMarshaller.INSTANCE,
                    RemoteCallStatisticConverter.INSTANCE,
                    31
    );

    /**
     * Error values are plain Integer counts, and AgentStatisticProcessor adds 1 per error.
     */
    public static final AgentStatistic<ErrorStatisticKey, Integer, List<MinuteErrorStatistic>>
            ERROR = new AgentStatistic<>(
                    ErrorStatisticMerger.INSTANCE,
                    ErrorStatisticMarshaller.INSTANCE,
                    ErrorStatisticConverter.INSTANCE,
                    32
    );

    private AgentStatisticKeeper () {}
}
