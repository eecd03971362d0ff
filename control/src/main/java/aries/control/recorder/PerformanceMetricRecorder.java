/*
 * Keeps one lazily built set of throttled metric recorders and drives them once per process call.
 * getInstance creates the instance, and register prepares each default recorder and wraps each one
 * that succeeds in a MetricRecorderProxy keyed by class name; the SystemCpu outcome is also sent
 * as monitor agent info. process, when enabled by configuration, lets every registered proxy add
 * to one PerformanceData, then enqueues the collected data with high priority if any was added.
 */
package aries.control.recorder;

import aries.base.AgentSendPriority;
import aries.base.ErrorRaiser;
import aries.base.RecordSender;
import aries.base.StrictAssociateBaseConfigValue;
import aries.base.Version;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.control.AgentImplVersion;
import aries.control.IMetricRecorder;
import aries.control.PerformanceData;
import aries.control.recorder.agent.WarningRecorder;
import aries.control.recorder.cpu.SystemCpu;
import aries.control.recorder.disk.DiskOrPartitionCollector;
import aries.control.recorder.memory.GarbageCollector;
import aries.control.recorder.memory.GcRate;
import aries.control.recorder.memory.HeapJDK15;
import aries.control.recorder.memory.HeapMemoryJdk11;
import aries.control.recorder.memory.OutOfMemory;
import aries.control.recorder.memory.SystemMemory;
import aries.control.recorder.pendingoption.PendingOptionCollector;
import aries.control.recorder.thread.DeadLockThread;
import aries.control.recorder.thread.ThreadCount;
import aries.lang.record.AgentInfoRecord;
import aries.lang.record.RealtimeObjectRecord;
import aries.util.HashedVector;

import java.security.AccessControlException;
import java.util.Arrays;
import java.util.List;

/**
 * OS上のリソースの(CPU、物理メモリ)の利用状況、OS上のJVMのリソースの利用状況(ヒープメモリ、ガベージコレクション、スレッド数)など、JVMに関するリソースの利用状況を
 * 監視するクラス。
 */
public class PerformanceMetricRecorder {

    private static PerformanceMetricRecorder instance;

    /**
     * process0 reads this once per cycle into a local, and register replaces it whole rather than
     * editing it in place.
     */
    private HashedVector metrics = new HashedVector();

    private Version agentVersion = AgentImplVersion.getInstance();

    private PerformanceMetricRecorder() {
    }

    public static PerformanceMetricRecorder getInstance() {
        // The first call creates and registers the instance, and later calls return the same
        // instance.
        if (instance == null) {
            instance = new PerformanceMetricRecorder();
            instance.register();
        }
        return instance;
    }

    private void register() {
        HashedVector newSet = new HashedVector();
        for (IMetricRecorder recorderClass : getDefaultRecorders()) {
            registerMetrics(newSet, recorderClass);
        }
        metrics = newSet;
    }

    private void registerMetrics(HashedVector newSet, IMetricRecorder recorderClass) {
        String key = recorderClass.getClass().getName();
        // On the first register call metrics is still empty, so every recorder is prepared; a
        // proxy already held under the same class name would be carried over with its timing.
        MetricRecorderProxy metricRecorderProxy = (MetricRecorderProxy) metrics.get(key);
        if (metricRecorderProxy == null) {
            newMetricRecorderProxyAfterSendAgentInfo(newSet, key, recorderClass);
        } else {
            newSet.put(key, metricRecorderProxy);
        }
    }

    private void newMetricRecorderProxyAfterSendAgentInfo(HashedVector newSet, String key, IMetricRecorder recorder) {
        try {
            // A null or unprepared recorder is left out of newSet, so it is never processed.
            if (recorder == null || !recorder.prepare()) {
                failRecorderInitialize(recorder);
            } else {
                newSet.put(key, new MetricRecorderProxy(recorder));
                sendAgentInfo(recorder);
            }
        } catch (AccessControlException accessControlException) {
            // An AccessControlException raised anywhere in the try still registers the recorder,
            // while any other exception is only logged and the recorder is dropped.
            newSet.put(key, new MetricRecorderProxy(recorder));
            sendAgentInfo(recorder);
        } catch (Exception exception) {
            Logger.info("I001", exception);
        }
    }

    private void failRecorderInitialize(IMetricRecorder recorder) {
        // Only a SystemCpu failure is reported, as monitor false; SystemMemory failures pass
        // silently and the others are logged.
        if (recorder instanceof SystemCpu) {
            RecordSender.enqueueSending(AgentSendPriority.ESSENTIAL_HIGH, new AgentInfoRecord(ConfigCache.getInt("agent_id"), "monitor", "false"));
        } else if (!(recorder instanceof SystemMemory)) {
            Logger.info("I001", "not loaded PerformanceRecorder : " + recorder);
        }
    }

    private void sendAgentInfo(IMetricRecorder recorder) {
        if (recorder instanceof SystemCpu) {
            RecordSender.enqueueSending(AgentSendPriority.ESSENTIAL_HIGH, new AgentInfoRecord(ConfigCache.getInt("agent_id"), "monitor", "true"));
        }
    }

    private List<IMetricRecorder> getDefaultRecorders() {
        // Each call builds fresh recorder instances, and the last two receive the agent
        // implementation version.
        return Arrays.asList(new SystemCpu(),
                new GcRate(),
                new GarbageCollector(),
                new HeapJDK15(),
                new HeapMemoryJdk11(),
                new OutOfMemory(),
                new SystemMemory(),
                new DeadLockThread(),
                new ThreadCount(),
                new DiskOrPartitionCollector(),
                new PendingOptionCollector(agentVersion.getImplementationVersion()),
                new WarningRecorder(agentVersion.getImplementationVersion()));
    }

    public void process() {
        if (StrictAssociateBaseConfigValue.enable()) {
            process0();
        }
    }

    private void process0() {
        // All proxies in a cycle share this one PerformanceData, and each adds to it only when its
        // interval has elapsed.
        PerformanceData performanceData = new PerformanceData(new RealtimeObjectRecord((byte) 1, ConfigCache.getInt("agent_id")));
        HashedVector currentMetrics = metrics;
        for (int i = 0; i < currentMetrics.size(); i++) {
            process1(currentMetrics, performanceData, i);
        }
        // Nothing is enqueued in a cycle where no proxy added data, for example when every
        // interval is still running.
        if (performanceData.getData().size() > 0) {
            RecordSender.enqueueSending(AgentSendPriority.ESSENTIAL_HIGH, performanceData.getData());
        }
    }

    private void process1(HashedVector metrics, PerformanceData instance, int index) {
        // An AccessControlException is ignored and any other Throwable goes to ErrorRaiser; either
        // way, the loop in process0 goes on with the next index.
        try {
            MetricRecorderProxy performanceRecorderProxy = (MetricRecorderProxy) metrics.get(index);
            performanceRecorderProxy.process(instance);
        } catch (AccessControlException e) {
        } catch (Throwable throwable) {
            ErrorRaiser.raise(Thread.currentThread(), throwable, true);
        }
    }
}
