/*
 * Creates, once when the class is first loaded, a fixed set of executors with one worker each.
 * Tasks sent to the same executor run one at a time in submission order, while separate executors
 * run in parallel with each other. Each worker comes from RuntimeModuleThreadFactory, which names
 * it, sets its priority and makes it a daemon. shutdownNowAll passes a listed set of these
 * executors to ExecutorUtils.shutdownNow. Because the fields are final and a shut-down executor
 * cannot restart, those executors stay unusable for the rest of the process afterwards.
 */
package aries.runtime;

import aries.nio.ExecutorUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class RuntimeModuleExecutors {

  /**
   * Priority 10 equals Thread.MAX_PRIORITY, while the executors created with 5 run at
   * Thread.NORM_PRIORITY.
   */
  public static final ExecutorService PERFORMANCE_RECORDER_MANAGER =
      Executors.newSingleThreadExecutor(RuntimeModuleThreadFactory.createFactory("Jennifer-PerformanceRecorderManager", 10));
  public static final ExecutorService ACTIVE_SERVICE_SUMMARY =
      Executors.newSingleThreadExecutor(RuntimeModuleThreadFactory.createFactory("Jennifer-ActiveServiceSummary", 10));
  public static final ExecutorService JMX_DATASOURCE__PROCESSOR =
      Executors.newSingleThreadExecutor(RuntimeModuleThreadFactory.createFactory("Jennifer-JMXDataSourceRecorder", 5));
  public static final ExecutorService THREAD_AUTO_KILL_WORKER =
      Executors.newSingleThreadExecutor(RuntimeModuleThreadFactory.createFactory("Jennifer-ThreadAutoKillWorker", 5));
  public static final ExecutorService THREAD_DUMP_PROCESSOR =
      Executors.newSingleThreadExecutor(RuntimeModuleThreadFactory.createFactory("Jennifer-ThreadDumpProcessor", 5));
  public static final ExecutorService SERVICE_DUMP_PROCESSOR =
      Executors.newSingleThreadExecutor(RuntimeModuleThreadFactory.createFactory("Jennifer-ServiceDumpProcessor", 5));
  /**
   * A scheduled executor, so work submitted here can be delayed or repeated, still on a single
   * thread.
   */
  public static final ScheduledExecutorService AUTO_METHOD_PROFILER_START_STOP_PROCESSOR = 
      Executors.newSingleThreadScheduledExecutor(RuntimeModuleThreadFactory.createFactory("Jennifer-AutoMethodProfilerStartStop", 5));
  
  public static final ExecutorService METHOD_PERFORMANCE_SAMPLER =
      Executors.newSingleThreadExecutor(RuntimeModuleThreadFactory.createFactory("Jennifer-MethodPerformanceSampler(R)", 5));
  public static final ExecutorService ACTIVE_SERVICE_DUMP_PROCESSOR =
      Executors.newSingleThreadExecutor(RuntimeModuleThreadFactory.createFactory("Jennifer-ActiveServiceDumpProcessor", 5));
  public static final ScheduledExecutorService LAZY_PROFILER_PROCESSOR = 
      Executors.newSingleThreadScheduledExecutor(RuntimeModuleThreadFactory.createFactory("Jennifer-LazyProfiler", 5));
  public static final ExecutorService ELAPSED_TIME_CALCULATOR =
      Executors.newSingleThreadExecutor(RuntimeModuleThreadFactory.createFactory("Jennifer-ElapsedTimeCalculator", 10));
  public static final ExecutorService STATISTIC_PROCESSOR =
      Executors.newSingleThreadExecutor(RuntimeModuleThreadFactory.createFactory("Jennifer-StatisticProcessor", 10));
  
  /**
   * Executors are named one by one here, and an executor not passed to this call keeps running
   * after it returns.
   */
  public static void shutdownNowAll() {
    ExecutorUtils.shutdownNow(
            PERFORMANCE_RECORDER_MANAGER,
            ACTIVE_SERVICE_SUMMARY,
            JMX_DATASOURCE__PROCESSOR,
            AUTO_METHOD_PROFILER_START_STOP_PROCESSOR,
            ACTIVE_SERVICE_DUMP_PROCESSOR,
            THREAD_AUTO_KILL_WORKER,
            THREAD_DUMP_PROCESSOR,
            SERVICE_DUMP_PROCESSOR,
            LAZY_PROFILER_PROCESSOR,
            ELAPSED_TIME_CALCULATOR,
            METHOD_PERFORMANCE_SAMPLER
    );
  }

  /**
   * Private so the class serves only as a holder of static executors.
   */
  private RuntimeModuleExecutors() {
  }
}
