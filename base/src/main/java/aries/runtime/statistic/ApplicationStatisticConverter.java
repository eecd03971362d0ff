/*
 * Turns each map entry into a MinuteApplicationStatistic stamped with the shared collect time. The
 * list follows the map's entry iteration order. An empty map would give an empty list, though
 * toBytesByConsuming returns before converting one.
 */
package aries.runtime.statistic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class ApplicationStatisticConverter {
    private ApplicationStatisticConverter() {}

    public static final Function<AgentStatisticWithCollectTime<ApplicationStatisticKey, ApplicationStatisticValue>, List<MinuteApplicationStatistic>> INSTANCE = s -> {
        List<MinuteApplicationStatistic> list = new ArrayList<>();

        for (Map.Entry<ApplicationStatisticKey, ApplicationStatisticValue> entry : s.statistic.entrySet()) {
            list.add(
                new MinuteApplicationStatistic(
                    entry.getKey(),
                    entry.getValue(),
                    s.collectTime
                )
            );
        }

        return list;
    };
}
