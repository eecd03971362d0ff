/*
 * Collects heap figures in MiB on Java 8 and later. It writes pending finalization, non-heap
 * usage, and committed and used heap into PerformanceData and InternalResourceMonitor, then queues
 * the usage of every memory pool by name under type 28. prepare() waits until the pool list
 * exists; process() waits until the memory bean exists.
 */
package aries.control.recorder.memory;

import aries.base.AgentSendPriority;
import aries.base.ClassFileVersion;
import aries.base.InternalResourceMonitor;
import aries.base.JavaVersion;
import aries.base.RawDataSender;
import aries.base.log.Logger;
import aries.control.IMetricRecorder;
import aries.control.PerformanceData;
import aries.control.marshalldata.HeapUsageOfMemoryPool;
import aries.control.recorder.active.RawDataFromAgentObjectOfControlModule;
import aries.util.JMXManagementFactory;

import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.List;

public class HeapMemoryJdk11 implements IMetricRecorder {

    private MemoryMXBean memoryMXBean = JMXManagementFactory.getMemoryMXBeanOrNull();
    private List<MemoryPoolMXBean> memoryPoolMXBeans = JMXManagementFactory.getMemoryPoolMXBeansOrNull();

    @Override
    public boolean prepare() {
        if (JavaVersion.isLessThan(ClassFileVersion.JAVA_V8)) {
            return false;
        }
        // A missing pool list is fetched again, and the recorder reports not ready until the list
        // is present.
        if (memoryPoolMXBeans == null) {
            memoryPoolMXBeans = JMXManagementFactory.getMemoryPoolMXBeansOrNull();
            return false;
        }
        return true;
    }

    @Override
    public void process(PerformanceData instance) {
        // Without the memory bean, it is fetched again and this run is skipped.
        if (this.memoryMXBean == null) {
            this.memoryMXBean = JMXManagementFactory.getMemoryMXBeanOrNull();
            return;
        }
        try {
            int pendingFinalizationCount = this.memoryMXBean.getObjectPendingFinalizationCount();
            instance.set((short) 408, pendingFinalizationCount);

            float nonHeapUsage = getNonHeapUsage(this.memoryMXBean);
            instance.set((short) 409, nonHeapUsage);

            MemoryUsage heapMemoryUsage = this.memoryMXBean.getHeapMemoryUsage();
            float heapCommitted = heapMemoryUsage.getCommitted() / 1048576.0f;
            float heapUsed = heapMemoryUsage.getUsed() / 1048576.0f;
            InternalResourceMonitor.getInstance().setHeapTotal(heapCommitted);
            InternalResourceMonitor.getInstance().setHeapUsed(heapUsed);

            instance.set((short) 426, heapCommitted);
            instance.set((short) 406, heapUsed);

            // Every pool is sent under its lowercased name, so no pool has to be recognized in
            // advance.
            RawDataSender.enqueueSending(AgentSendPriority.ESSENTIAL_HIGH, 28,
                    RawDataFromAgentObjectOfControlModule.marshallHeapUsageByMemoryArea(getMemoryPoolOrNull()));

        } catch (IllegalArgumentException ex) {
            Logger.debug("I015", Thread.currentThread().getName() + " " + ex.getMessage());
        } catch (InternalError err) {
            Logger.debug("I015", Thread.currentThread().getName() + " " + err.getMessage());
        }
    }

    /**
     * Returns an empty array, never null, when the pool list is missing, and requests the list
     * again. Otherwise it returns one entry per pool in the bean list's order, such as ("g1 eden
     * space", 12.0).
     */
    private HeapUsageOfMemoryPool[] getMemoryPoolOrNull() {
        ArrayList<HeapUsageOfMemoryPool> list = new ArrayList<>();
        if (this.memoryPoolMXBeans == null) {
            this.memoryPoolMXBeans = JMXManagementFactory.getMemoryPoolMXBeansOrNull();
            return list.toArray(new HeapUsageOfMemoryPool[0]);
        }
        for (MemoryPoolMXBean memoryPoolMXBean : memoryPoolMXBeans) {
            String mem_pool_name = memoryPoolMXBean.getName().toLowerCase();
            list.add(new HeapUsageOfMemoryPool(mem_pool_name, getUsage(memoryPoolMXBean)));
        }
        return list.toArray(new HeapUsageOfMemoryPool[0]);
    }

    /**
     * Always the JVM's total non-heap used, in MiB; there is no perm special case here.
     */
    private float getNonHeapUsage(MemoryMXBean memoryMXBean) {
        return memoryMXBean.getNonHeapMemoryUsage().getUsed() / 1048576.0f;
    }

    /**
     * Returns 0 for a null bean or for a pool that reports no usage.
     */
    private float getUsage(MemoryPoolMXBean memoryPoolMXBean) {
        if (memoryPoolMXBean != null) {
            MemoryUsage mu = memoryPoolMXBean.getUsage();
            if (mu != null) {
                return mu.getUsed() / 1048576.0f;
            }
        }
        return 0.0f;
    }
}
