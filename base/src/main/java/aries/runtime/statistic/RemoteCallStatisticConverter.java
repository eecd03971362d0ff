/*
 * Flattens one collected map of remote-call values into MinuteRemoteCallStatistic records that all
 * share the map's collectTime.
 */
package aries.runtime.statistic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class RemoteCallStatisticConverter {
    private RemoteCallStatisticConverter() {
    }

    public static final Function<AgentStatisticWithCollectTime<RemoteCallStatisticKey, RemoteCallStatisticValue>, List<MinuteRemoteCallStatistic>> INSTANCE = s -> {
        List<MinuteRemoteCallStatistic> list = new ArrayList<>();
        // Order follows the map's iteration; an empty map gives an empty list, and each value
        // object is shared with the map rather than copied.
        for (Map.Entry<RemoteCallStatisticKey, RemoteCallStatisticValue> entry : s.statistic.entrySet()) {
            list.add(new MinuteRemoteCallStatistic(entry.getKey(), entry.getValue(), s.collectTime));
        }
        return list;
    };
}
