/*
 * Once per second, checks whether a new minute has begun. If so, it drains and sends the four
 * statistics in AgentStatisticKeeper, each stamped with the new minute's start time. The check and
 * the sends run on STATISTIC_PROCESSOR, the same executor that applies AgentStatistic.add.
 */
package aries.runtime.statistic;

import aries.base.AgentSendPriority;
import aries.base.RawDataSender;
import aries.base.config.Config;
import aries.base.log.Logger;
import aries.runtime.RuntimeModuleExecutors;
import aries.runtime.RuntimeModuleScheduler;
import aries.util.DateUtil;
import aries.util.DateUtils;
import aries.util.ImmutableByteArray;

import java.util.concurrent.atomic.AtomicLong;

public class AgentStatisticSender implements Runnable {
    public static final AgentStatisticSender INSTANCE = new AgentStatisticSender();

    private AgentStatisticSender() {}

    /**
     * The statistic is drained before the config flag is checked, so while collection is off,
     * accumulated values are discarded rather than kept.
     */
    private void send(AgentStatistic statistic, long collectTime) {
        ImmutableByteArray bytes = statistic.toBytesByConsuming(collectTime);

        if (Config.collect_statistic_on_agent && bytes.length() > 0) {
            RawDataSender.enqueueSending(
                AgentSendPriority.ESSENTIAL_LOW,
                statistic.getRootRawDataType(),
                bytes
            );

            Logger.debug(
                String.format(
                    "Sent agent statistic. record=(%s), time=%s",
                    statistic,
                    DateUtils.getTimestampString(collectTime)
                )
            );
        }
    }

    @Override
    public void run() {
        // Starts at 0, so the first tick always sends; the value lives inside this call, so each
        // call to run makes its own independent schedule.
        AtomicLong lastCheckedMinuteStartTime = new AtomicLong(0);

        RuntimeModuleScheduler.INSTANCE.scheduleInfiniteRepeatedJobWithTimeBreak(
            0,
            1000,
            RuntimeModuleExecutors.STATISTIC_PROCESSOR,
            () -> {
                // Ticks inside one minute get the same start and skip the send. The first tick
                // after a boundary sends, so values gathered during the previous minute carry the
                // new minute's start as their collect time.
                long currentMinuteStartTime = DateUtil.getMinuteStart(System.currentTimeMillis());

                if (currentMinuteStartTime != lastCheckedMinuteStartTime.get()) {
                    send(AgentStatisticKeeper.APPLICATION, currentMinuteStartTime);
                    send(AgentStatisticKeeper.SQL, currentMinuteStartTime);
                    send(AgentStatisticKeeper.EXTERNAL_CALL, currentMinuteStartTime);
                    send(AgentStatisticKeeper.ERROR, currentMinuteStartTime);

                    lastCheckedMinuteStartTime.set(currentMinuteStartTime);
                }
            }
        );
    }
}
