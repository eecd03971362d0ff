/*
 * Collects heap and memory-pool usage in MiB into PerformanceData on Java 9 and below. prepare()
 * must run first: it logs collector and pool names, binds known pools by name substring and sets
 * the isSun5/isSun8 flags that decide which pool layout process() writes. process() records
 * pending finalization, non-heap usage, and committed and used heap, copies the heap figures into
 * InternalResourceMonitor, then fills key 425 with per-pool usage.
 */
package aries.control.recorder.memory;

import aries.base.ClassFileVersion;
import aries.base.InternalResourceMonitor;
import aries.base.JavaVersion;
import aries.base.log.Logger;
import aries.control.IMetricRecorder;
import aries.control.PerformanceData;
import aries.lang.FLOATS;
import aries.util.JMXManagementFactory;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;
import java.util.Optional;

/**
 * Heap metrics by memory pool, used up to Java 9.
 */
public class HeapJDK15 implements IMetricRecorder {
    private static final String HEAP_PERM = "perm";
    private static final String HEAP_EDEN = "eden";
    private static final String HEAP_SURVIVOR = "survivor";
    private static final String HEAP_OLD = "old";
    private static final String METASPACE = "metaspace";
    private static final String COMPRESSED_CLASS_SPACE = "compressed";

    private MemoryMXBean memoryMXBean = JMXManagementFactory.getMemoryMXBeanOrNull();
    private List<MemoryPoolMXBean> memoryPoolMXBeans = JMXManagementFactory.getMemoryPoolMXBeansOrNull();

    /**
     * True when a survivor, perm or old pool was found. It selects the four-value layout: eden,
     * survivor, old, perm.
     */
    private boolean isSun5 = false;
    private MemoryPoolMXBean permBean;

    /**
     * True when a metaspace or compressed class pool was found. It selects the six-value layout,
     * which has 0 in the perm slot.
     */
    private boolean isSun8 = false;

    private MemoryPoolMXBean edenBean;
    private MemoryPoolMXBean survivorBean;
    private MemoryPoolMXBean oldBean;
    private MemoryPoolMXBean metaspaceBean;
    private MemoryPoolMXBean compressedClassSpace;

    @Override
    public boolean prepare() {
        if (JavaVersion.isGreaterThan(ClassFileVersion.JAVA_V9)) {
            return false;
        }
        // If the pool list was unavailable at construction, it is fetched again and prepare()
        // reports not ready. Pools are bound only once a list exists.
        if (memoryPoolMXBeans == null) {
            memoryPoolMXBeans = JMXManagementFactory.getMemoryPoolMXBeansOrNull();
            return false;
        }
        initialize();
        // Names are lowercased and tested in a fixed order, and the first match wins. For example,
        // "PS Old Gen" becomes "ps old gen" and binds oldBean, while "Compressed Class Space"
        // falls through to the last test. A pool that matches nothing is only logged, and a later
        // pool with a matching name replaces an earlier one.
        for (MemoryPoolMXBean memoryPoolMXBean : memoryPoolMXBeans) {
            String mem_pool_name = memoryPoolMXBean.getName().toLowerCase();

            if (mem_pool_name.contains(HEAP_PERM)) {
                this.permBean = memoryPoolMXBean;
            } else if (mem_pool_name.contains(HEAP_EDEN)) {
                this.edenBean = memoryPoolMXBean;
            } else if (mem_pool_name.contains(HEAP_SURVIVOR)) {
                this.survivorBean = memoryPoolMXBean;
            } else if (mem_pool_name.contains(HEAP_OLD)) {
                this.oldBean = memoryPoolMXBean;
            } else if (mem_pool_name.contains(METASPACE)) {
                this.metaspaceBean = memoryPoolMXBean;
            } else if (mem_pool_name.contains(COMPRESSED_CLASS_SPACE)) {
                this.compressedClassSpace = memoryPoolMXBean;
            }
            Logger.info("I001", "MemoryPool Name = " + mem_pool_name);
        }
        // Both flags can be true, for instance with survivor plus metaspace pools. Then both
        // blocks in process() run, and both write key 425.
        this.isSun5 = this.survivorBean != null || this.permBean != null || this.oldBean != null;
        this.isSun8 = this.metaspaceBean != null || this.compressedClassSpace != null;
        return true;
    }

    private void initialize() {
        Optional<List<GarbageCollectorMXBean>> mxBeans = JMXManagementFactory.getGarbageCollectorMXBeans();
        mxBeans.ifPresent(beans -> {
            for (GarbageCollectorMXBean mxBean : beans) {
                Logger.info("I001", "Garbage Collector : " + mxBean.getName());
            }
        });
    }

    @Override
    public void process(PerformanceData instance) {
        // Without the memory bean, it is fetched again and this run is skipped. Collection starts
        // on a later call.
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
            // Converts bytes to MiB: 268435456 bytes used gives 256.0.
            float heapCommitted = heapMemoryUsage.getCommitted() / 1048576.0f;
            float heapUsed = heapMemoryUsage.getUsed() / 1048576.0f;
            InternalResourceMonitor.getInstance().setHeapTotal(heapCommitted);
            InternalResourceMonitor.getInstance().setHeapUsed(heapUsed);

            instance.set((short) 426, heapCommitted);
            instance.set((short) 406, heapUsed);
            // Pools not bound in prepare() read as 0 through getUsage.
            if (isSun5) {
                float perm = getUsage(this.permBean);
                float eden = getUsage(this.edenBean);
                float survivor = getUsage(this.survivorBean);
                float old = getUsage(this.oldBean);

                instance.set((short) 425, new FLOATS(new float[]{eden, survivor, old, perm}));
            }
            if (isSun8) {
                float eden = getUsage(this.edenBean);
                float survivor = getUsage(this.survivorBean);
                float old = getUsage(this.oldBean);
                float metaspace = getUsage(this.metaspaceBean);
                float compressed = getUsage(this.compressedClassSpace);
                // The fourth slot is 0 because this layout has no perm pool.
                instance.set((short) 425, new FLOATS(new float[]{eden, survivor, old, 0, metaspace, compressed}));
            }
        } catch (IllegalArgumentException ex) {
            Logger.debug("I015", Thread.currentThread().getName() + " " + ex.getMessage());
        } catch (InternalError err) {
            Logger.debug("I015", Thread.currentThread().getName() + " " + err.getMessage());
        }
    }

    /**
     * Uses perm generation usage as the non-heap figure when a perm pool was bound; otherwise it
     * reports the JVM's total non-heap used. Both are in MiB.
     */
    private float getNonHeapUsage(MemoryMXBean memoryMXBean) {
        if (this.permBean != null) {
            return getUsage(this.permBean);
        } else {
            return memoryMXBean.getNonHeapMemoryUsage().getUsed() / 1048576.0f;
        }
    }

    /**
     * Returns 0 for an unbound pool or for a pool that reports no usage, so callers need no null
     * checks.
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
