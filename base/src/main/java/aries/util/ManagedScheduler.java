package aries.util;

import aries.logger.CommonLogger;
import aries.nio.Stopper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public class ManagedScheduler {
	private final ScheduledExecutorService launcher;

	public ManagedScheduler(ScheduledExecutorService launcher) {
		this.launcher = launcher;
		// Polls finish jobs every 100 ms. The task is wrapped so that an exception cannot stop the
		// fixed-rate task, which would otherwise cancel its later runs.
		this.launcher.scheduleAtFixedRate(wrap(this::checkAndExecuteFinishJobs), 100, 100, TimeUnit.MILLISECONDS);
	}

	private void checkAndExecuteFinishJobs() {
		long now = System.currentTimeMillis();
		for (FinishJobStatus status : finishJobs) {
			// Fires when now and the last run fall into different multiples of period. With period
			// 1000, last 1999 and now 2001 give 1 vs 2, so it fires. Boundaries are aligned to
			// multiples of period, and period must not be 0.
			if ((status.lastRanTimeOrStartTime / status.period) != (now / status.period)) {
				status.executor.execute(status.runnable);
				status.lastRanTimeOrStartTime = now;
			}
		}
	}

	public void schedule(long delay, Executor executor, final Runnable runnable) {
		launcher.schedule(wrap(() -> executor.execute(runnable)), delay, TimeUnit.MILLISECONDS);
	}

	public void scheduleInfiniteRepeatedJobWithTimeBreak(long delay, final long timeBreak, final Executor executor,
			final Runnable runnable) {
		scheduleInfiniteRepeatedJobWithTimeBreak(delay, timeBreak, executor, runnable, "");
	}

	public void scheduleInfiniteRepeatedJobWithTimeBreak(long delay, final long timeBreak, final Executor executor,
			final Runnable runnable, String jobNameOrEmpty) {
		schedule(delay, executor, new Runnable() {

			@Override
			public void run() {
				try {
					runnable.run();
				} finally {
					// Rescheduled in finally, so a failing run still repeats; the break is
					// measured from the end of each run.
					schedule(timeBreak, executor, this);
				}
			}

			@Override
			public String toString() {
				return jobNameOrEmpty.isEmpty() ? runnable.toString() : jobNameOrEmpty;
			}

		});
	}

	public void scheduleFiniteRepeatedJobWithTimeBreak(long delay, final long timeBreak, final Executor executor,
			ConditionalRepeatJob job) {
		schedule(delay, executor, new Runnable() {

			@Override
			public void run() {
				// Repetition stops when the job returns false; an exception from the job also ends
				// it, since nothing reschedules in that case.
				boolean continuity = job.runAndGetContinuity();
				if (continuity) {
					schedule(timeBreak, executor, this);
				}
			}

		});
	}

	public void scheduleRepeatedlyWithPeriod(long delay, long period, final Executor executor, final Runnable runnable) {
		launcher.scheduleAtFixedRate(wrap(() -> executor.execute(runnable)), delay, period, TimeUnit.MILLISECONDS);
	}

	/**
	 * RejectedExecutionException is dropped silently and every other Throwable is logged, so
	 * nothing escapes to the launcher.
	 */
	private Runnable wrap(Runnable original) {
		return () -> {
			try {
				original.run();
			} catch (RejectedExecutionException e) {
				// executor no longer accepts tasks; ignored
			} catch (Throwable t) {
				CommonLogger.error(t);
			}
		};
	}

	private final List<FinishJobStatus> finishJobs = new CopyOnWriteArrayList<>();

	/**
	 * Runs the job once each time the current time crosses into a new period;
	 * the check is done every 100 ms.
	 */
	public void scheduleFinishJob(long period, Executor executor, Runnable runnable) {
		this.finishJobs.add(new FinishJobStatus(period, executor, runnable));
	}

	public <T> void scheduleStateMonitoringJob(final Executor executor, long accuracy, final Supplier<T> stateSupplier,
			final Runnable job) {
		scheduleInfiniteRepeatedJobWithTimeBreak(accuracy, accuracy, executor, new Runnable() {

			// Captured when the runnable is built, so a change before the first check triggers the
			// job. The supplier must not return null, because equals is called on the current
			// value.
			T previous = stateSupplier.get();

			@Override
			public void run() {
				T current = stateSupplier.get();
				if (!current.equals(previous)) {
					job.run();
					previous = current;
				}
			}

		});
	}

	private static class FinishJobStatus {
		final long period;
		final Executor executor;
		final Runnable runnable;
		long lastRanTimeOrStartTime = System.currentTimeMillis();

		FinishJobStatus(long period, Executor executor, Runnable runnable) {
			this.period = period;
			this.executor = executor;
			this.runnable = runnable;
		}
	}

	public void scheduleRepeatedlyWithLimitedCountAndStopper(long interval, final int limitedCount,
			final Executor executor, final Runnable runnable, final Stopper stopper) {

		final AtomicInteger runningCount = new AtomicInteger(0);

		schedule(0, executor, new Runnable() {

			@Override
			public void run() {
				try {
					runnable.run();
				} finally {
					// The count includes the run just finished: limitedCount 3 runs at most three
					// times, and 1 or less runs once. The stopper is checked only between runs,
					// and the first run is immediate.
					if ((runningCount.incrementAndGet() < limitedCount) && !stopper.isRequested()) {
						schedule(interval, executor, this);
					}
				}
			}

		});
	}
}
