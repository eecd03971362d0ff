/*
 * Sums collection time and count over all collector beans except ZGC Cycles. It queues both
 * totals: the count under type 18 and the time under type 17.
 */
package aries.control.recorder.memory;

import aries.base.AgentSendPriority;
import aries.base.RawDataSender;
import aries.base.util.RawDataMarshaller;
import aries.control.IMetricRecorder;
import aries.control.PerformanceData;
import aries.util.JMXManagementFactory;

import java.lang.management.GarbageCollectorMXBean;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

public class GcRate implements IMetricRecorder {
    /**
     * Holds the summed time from the previous run. A value of 0 means there is no baseline yet,
     * and nothing is sent.
     */
    private long lastGc = 0L;

    @Override
    public void process(PerformanceData instance) {
        Optional<List<GarbageCollectorMXBean>> garbageCollectorMXBeans = JMXManagementFactory.getGarbageCollectorMXBeans();
        garbageCollectorMXBeans.ifPresent(beans -> {
            // AtomicLong only serves as a mutable accumulator inside the lambda, because captured
            // locals must be effectively final.
            AtomicLong gcTime = new AtomicLong();
            AtomicLong gcCnt = new AtomicLong();
            for (GarbageCollectorMXBean mxBean : beans) {
                String name = mxBean.getName();
                if (name.contains("ZGC Cycles")) {
                    continue;
                }
                gcTime.addAndGet(mxBean.getCollectionTime());
                gcCnt.addAndGet(mxBean.getCollectionCount());
            }

            long nowGc = gcTime.get();
            long nowCnt = gcCnt.get();
            // The first run only records the baseline. While the summed time still reads 0, every
            // run takes this branch and nothing is sent. The values sent later are cumulative
            // totals, not differences from lastGc.
            if (this.lastGc == 0L) {
                this.lastGc = nowGc;
                return;
            }
            RawDataSender.enqueueSending(AgentSendPriority.ESSENTIAL_HIGH, 18, RawDataMarshaller.marshallShrankInt64(nowCnt));
            RawDataSender.enqueueSending(AgentSendPriority.ESSENTIAL_HIGH, 17, RawDataMarshaller.marshallShrankInt64(nowGc));
            this.lastGc = nowGc;
        });
    }
}
