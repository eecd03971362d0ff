/*
 * Flattens one collected map of error counts into a list of MinuteErrorStatistic records, each
 * stamped with the map's collectTime.
 */
package aries.runtime.statistic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class ErrorStatisticConverter {
    private ErrorStatisticConverter() {
    }

    public static final Function<AgentStatisticWithCollectTime<ErrorStatisticKey, Integer>, List<MinuteErrorStatistic>> INSTANCE = s -> {
        List<MinuteErrorStatistic> list = new ArrayList<>();
        // List order follows the map's iteration order; an empty map yields an empty list.
        for (Map.Entry<ErrorStatisticKey, Integer> entry : s.statistic.entrySet()) {
            list.add(new MinuteErrorStatistic(entry.getKey(), entry.getValue(), s.collectTime));
        }
        return list;
    };
}
