/*
 * Keeps a coarse clock: a scheduled job refreshes a shared nanoTime timestamp every 10 ms. Each
 * refresh publishes a new Mark, which reports the milliseconds between its own refresh and the
 * latest one.
 */
package aries.util;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

public class ElapsedTimeCalculator {
    private static final int ACCURACY_IN_MILLI = 10;
    private final AtomicLong lastUpdateTime = new AtomicLong(System.nanoTime());
    private Mark currentMark;

    public ElapsedTimeCalculator(ManagedScheduler scheduler, Executor updateExecutor) {
        update();
        scheduler.scheduleInfiniteRepeatedJobWithTimeBreak(ACCURACY_IN_MILLI, ACCURACY_IN_MILLI, updateExecutor, this::update);
    }

    private void update() {
        long updateTime = System.nanoTime();
        lastUpdateTime.set(updateTime);
        // The mark keeps its own updateTime, so a mark fetched earlier keeps growing, in about 10
        // ms steps, as later refreshes advance lastUpdateTime.
        currentMark = () -> (lastUpdateTime.get() - updateTime) / 1000000;
    }

    public Mark getCurrentMark() {
        return currentMark;
    }
}
