/*
 * Reports the cumulative collection time of each garbage collector. prepare() enables the recorder
 * only when the JVM exposes collector beans. process() fetches them again on each run, builds one
 * GcTimeByMemoryArea per collector and queues the marshalled array at ESSENTIAL_HIGH under type
 * 19.
 */
package aries.control.recorder.memory;

import aries.base.AgentSendPriority;
import aries.base.RawDataSender;
import aries.base.log.Logger;
import aries.control.IMetricRecorder;
import aries.control.PerformanceData;
import aries.control.marshalldata.GcTimeByMemoryArea;
import aries.control.recorder.active.RawDataFromAgentObjectOfControlModule;
import aries.util.JMXManagementFactory;

import java.lang.management.GarbageCollectorMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class GarbageCollector implements IMetricRecorder {

    @Override
    public boolean prepare() {
        return JMXManagementFactory.getGarbageCollectorMXBeans().isPresent();
    }

    @Override
    public void process(PerformanceData instance) {
        Optional<List<GarbageCollectorMXBean>> garbageCollectorMXBeans = JMXManagementFactory.getGarbageCollectorMXBeans();
        garbageCollectorMXBeans.ifPresent(beans -> {
            try {
                RawDataSender.enqueueSending(AgentSendPriority.ESSENTIAL_HIGH, 19,
                        RawDataFromAgentObjectOfControlModule.marshallGcTimeByMemoryAreas(getGcTimeByMemoryAreas(beans)));
            } catch (Exception e) {
                // A failure while reading or marshalling is logged at debug level with the thread
                // name, and the exception does not propagate out of process().
                Logger.debug("I015", Thread.currentThread().getName() + " " + e.getMessage());
            }
        });
    }

    GcTimeByMemoryArea[] getGcTimeByMemoryAreas(List<GarbageCollectorMXBean> garbageCollectorMXBeans) {
        ArrayList<GcTimeByMemoryArea> list = new ArrayList<>();
        for (GarbageCollectorMXBean garbageCollectorMXBean : garbageCollectorMXBeans) {
            String name = garbageCollectorMXBean.getName();
            // Collectors whose name contains ZGC Cycles are left out. getCollectionTime is the
            // bean's accumulated collection time in milliseconds, not a per-period delta.
            if (name.contains("ZGC Cycles")) {
                continue;
            }
            list.add(new GcTimeByMemoryArea(name, garbageCollectorMXBean.getCollectionTime()));
        }
        return list.toArray(new GcTimeByMemoryArea[0]);
    }
}
