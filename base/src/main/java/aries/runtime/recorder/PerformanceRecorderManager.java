/*
 * Runs a fixed set of performance recorders and ships their combined output as one record. The
 * singleton constructor instantiates each default recorder class, keeps only those whose prepare()
 * succeeds and wraps each in a PerformanceRecorderProxy that throttles it to its own interval.
 * Each run() call hands one shared PerformanceData to every proxy, then enqueues the data only if
 * at least one recorder added something.
 */
package aries.runtime.recorder;

import aries.base.AgentSendPriority;
import aries.base.ErrorRaiser;
import aries.base.RecordSender;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.lang.record.RealtimeObjectRecord;
import aries.runtime.IPerformanceRecorder;
import aries.runtime.PerformanceData;
import aries.runtime.recorder.active.AgentThroughput;
import aries.runtime.recorder.db.DBConnectionRecorder;
import aries.runtime.recorder.error.ObjectErrors;
import aries.runtime.recorder.platform.PlatformObject;
import aries.runtime.util.RunnableHandler;

import java.security.AccessControlException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PerformanceRecorderManager implements Runnable {

    private static final PerformanceRecorderManager INSTANCE = new PerformanceRecorderManager();
    /**
     * Keyed by recorder class name, so registering the same class twice would replace the earlier
     * proxy.
     */
    private final Map<String, PerformanceRecorderProxy> metrics = new ConcurrentHashMap<String, PerformanceRecorderProxy>();

    private PerformanceRecorderManager() {
        register();
    }

    public static PerformanceRecorderManager getInstance() {
        return INSTANCE;
    }

    private void register() {
        Class<?>[] recorders = getDefaultRecorders();
        for (Class<?> recorder : recorders) {
            register(recorder);
        }
    }

    private void register(Class<?> recorder) {
        try {
            // Reflection needs a public no-argument constructor; a failure here is logged and
            // skips only this recorder.
            IPerformanceRecorder performanceRecorder = (IPerformanceRecorder) recorder.newInstance();
            if (performanceRecorder.prepare()) {
                // A recorder whose prepare() returns false is never registered and so never called
                // by process0.
                metrics.put(recorder.getName(), new PerformanceRecorderProxy(performanceRecorder));
            } else {
                Logger.info("I001", "fail to PerformanceRecorder : " + performanceRecorder);
            }
        } catch (Exception exception) {
            Logger.info("I001", exception);
        }
    }

    private Class<?>[] getDefaultRecorders() {
        return new Class[] { AgentThroughput.class, ObjectErrors.class, PlatformObject.class,
                DBConnectionRecorder.class
        };
    }

    @Override
    public void run() {
        RunnableHandler runnableHandler = new RunnableHandler();
        runnableHandler.process(new Runnable() {
            public void run() {
                process0();
            }
        });
    }

    private void process0() {
        // A fresh PerformanceData per run keeps values from one run out of the next, and it is
        // tagged with the agent_id read from configuration at that moment.
        PerformanceData instance = new PerformanceData(new RealtimeObjectRecord((byte) 1, ConfigCache.getInt("agent_id")));

        for (Map.Entry<String, PerformanceRecorderProxy> entry : metrics.entrySet()) {
            // Errors are handled per recorder so one failing recorder does not stop the rest;
            // AccessControlException is dropped silently and any other Throwable is passed to
            // ErrorRaiser.
            try {
                PerformanceRecorderProxy performanceRecorderProxy = entry.getValue();
                performanceRecorderProxy.process(instance);
            } catch (AccessControlException ignored) {
            } catch (Throwable throwable) {
                ErrorRaiser.raise(Thread.currentThread(), throwable, true);
            }
        }

        // Runs in which no recorder was due, or none wrote anything, send nothing.
        if (instance.getData().size() > 0) {
            RecordSender.enqueueSending(AgentSendPriority.ESSENTIAL_HIGH, instance.getData());
        }
    }
}
