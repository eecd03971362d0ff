package aries.base.jvm;

import aries.util.JMXManagementFactory;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Status of the JVM from its management beans: what is fixed at start (logged at boot) and, for the JvmStatus
 * command (190), what it is now.
 */
public class JvmInfo {
    private static final String RUNTIME = "JVM Runtime";
    private static final String MEMORY = "JVM Memory";
    private static final String THREAD = "JVM Thread";
    private static final String CLASS_LOADING = "JVM Class Loading";
    private static final String GARBAGE_COLLECTOR = "JVM Garbage Collector";

    /**
     * @return process, start time, arguments, paths, initial and maximum memory, garbage collectors
     */
    public JvmModel getBootStatus() {
        JvmModel model = new JvmModel();
        RuntimeMXBean runtime = JMXManagementFactory.getRuntimeMXBeanOrNull();
        if (runtime != null) {
            model.add(RUNTIME, item("Process", runtime.getName()));
            model.add(RUNTIME, item("Start Time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(runtime.getStartTime()))));
            model.add(RUNTIME, new JvmItemVO("Input Arguments", runtime.getInputArguments(), "", true));
            model.add(RUNTIME, new JvmItemVO("Library Path", runtime.getLibraryPath(), "", true));
        }
        MemoryMXBean memory = JMXManagementFactory.getMemoryMXBeanOrNull();
        if (memory != null) {
            MemoryUsage heap = memory.getHeapMemoryUsage();
            model.add(MEMORY, new JvmItemVO("Heap Init", mb(heap.getInit()), "-Xms", false));
            model.add(MEMORY, new JvmItemVO("Heap Max", mb(heap.getMax()), "-Xmx", false));
            model.add(MEMORY, item("Non-Heap Max", mb(memory.getNonHeapMemoryUsage().getMax())));
        }
        for (GarbageCollectorMXBean gc : garbageCollectors()) {
            model.add(GARBAGE_COLLECTOR, new JvmItemVO(gc.getName(), Arrays.asList(gc.getMemoryPoolNames()), "", true));
        }
        return model;
    }

    /**
     * @return the boot status and the uptime, memory use, threads, classes and collections now
     */
    public JvmModel getAllStatus() {
        JvmModel model = getBootStatus();
        RuntimeMXBean runtime = JMXManagementFactory.getRuntimeMXBeanOrNull();
        if (runtime != null) {
            model.add(RUNTIME, item("Uptime", runtime.getUptime() + " ms"));
        }
        MemoryMXBean memory = JMXManagementFactory.getMemoryMXBeanOrNull();
        if (memory != null) {
            MemoryUsage heap = memory.getHeapMemoryUsage();
            model.add(MEMORY, item("Heap Used", mb(heap.getUsed())));
            model.add(MEMORY, item("Heap Committed", mb(heap.getCommitted())));
            model.add(MEMORY, item("Non-Heap Used", mb(memory.getNonHeapMemoryUsage().getUsed())));
        }
        ThreadMXBean thread = JMXManagementFactory.getThreadMXBeanOrNull();
        if (thread != null) {
            model.add(THREAD, item("Live", thread.getThreadCount()));
            model.add(THREAD, item("Daemon", thread.getDaemonThreadCount()));
            model.add(THREAD, item("Peak", thread.getPeakThreadCount()));
            model.add(THREAD, item("Total Started", thread.getTotalStartedThreadCount()));
        }
        ClassLoadingMXBean classLoading = ManagementFactory.getClassLoadingMXBean();
        model.add(CLASS_LOADING, item("Loaded", classLoading.getLoadedClassCount()));
        model.add(CLASS_LOADING, item("Total Loaded", classLoading.getTotalLoadedClassCount()));
        model.add(CLASS_LOADING, item("Unloaded", classLoading.getUnloadedClassCount()));
        for (GarbageCollectorMXBean gc : garbageCollectors()) {
            model.add(GARBAGE_COLLECTOR, item(gc.getName() + " Count", gc.getCollectionCount()));
            model.add(GARBAGE_COLLECTOR, item(gc.getName() + " Time", gc.getCollectionTime() + " ms"));
        }
        return model;
    }

    private static List<GarbageCollectorMXBean> garbageCollectors() {
        return JMXManagementFactory.getGarbageCollectorMXBeans().orElse(Collections.<GarbageCollectorMXBean>emptyList());
    }

    private static JvmItemVO item(String name, Object value) {
        return new JvmItemVO(name, value, "", false);
    }

    /**
     * @return the size in MB, or "undefined" (-1)
     */
    private static String mb(long bytes) {
        return bytes < 0 ? "undefined" : bytes / (1024 * 1024) + " MB";
    }
}
