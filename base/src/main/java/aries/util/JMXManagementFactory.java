package aries.util;

import aries.logger.CommonLogger;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps the ManagementFactory lookups so a failed lookup is logged once and later calls skip it,
 * returning null or empty instead of throwing.
 */
public class JMXManagementFactory {

    /**
     * Each flag is set after the first failed lookup of its bean and is never cleared, so that
     * bean stays unavailable for the life of the class.
     */
    private static final AtomicBoolean THREAD_MBEAN_ERROR = new AtomicBoolean(false);

    private static final AtomicBoolean RUNTIME_MBEAN_ERROR = new AtomicBoolean(false);

    private static final AtomicBoolean MEMORY_MBEAN_ERROR = new AtomicBoolean(false);

    private static final AtomicBoolean MEMORY_POOL_MBEAN_ERROR = new AtomicBoolean(false);

    private static final AtomicBoolean GARBAGE_COLLECTOR_MBEAN_ERROR = new AtomicBoolean(false);

    private static final AtomicBoolean OPERATING_SYSTEM__MBEAN_ERROR = new AtomicBoolean(false);


    private JMXManagementFactory() {
    }

    /**
     * This method return null if was error during get thread MBean manager
     *
     * @return MBean or null if was error
     */
    public static ThreadMXBean getThreadMXBeanOrNull() {
        try {
            // Checked first so a lookup that failed once is not retried or logged again on every
            // call.
            if (THREAD_MBEAN_ERROR.get()) {
                return null;
            }
            return ManagementFactory.getThreadMXBean();
        } catch (Exception | UnsatisfiedLinkError exception) {
            THREAD_MBEAN_ERROR.set(true);
            // Logs the message at warn level and the full throwable at error level.
            CommonLogger.warn(exception.getMessage());
            CommonLogger.error(exception);
            return null;
        }
    }

    /**
     * This method return null if was error during get runtime MBean manager
     *
     * @return MBean or null if was error
     */
    public static RuntimeMXBean getRuntimeMXBeanOrNull() {
        try {
            if (RUNTIME_MBEAN_ERROR.get()) {
                return null;
            }
            return ManagementFactory.getRuntimeMXBean();
        } catch (Exception | UnsatisfiedLinkError exception) {
            RUNTIME_MBEAN_ERROR.set(true);
            CommonLogger.warn(exception.getMessage());
            CommonLogger.error(exception);
            return null;
        }
    }

    /**
     * This method return null if was error during get memory MBean manager
     *
     * @return MBean or null if was error
     */
    public static MemoryMXBean getMemoryMXBeanOrNull() {
        try {
            if (MEMORY_MBEAN_ERROR.get()) {
                return null;
            }
            return ManagementFactory.getMemoryMXBean();
        } catch (Exception | UnsatisfiedLinkError exception) {
            MEMORY_MBEAN_ERROR.set(true);
            CommonLogger.warn(exception.getMessage());
            CommonLogger.error(exception);
            return null;
        }
    }

    /**
     * This method return null if was error during get memory pool MBean manager
     *
     * @return MBean or null if was error
     */
    public static List<MemoryPoolMXBean> getMemoryPoolMXBeansOrNull() {
        try {
            if (MEMORY_POOL_MBEAN_ERROR.get()) {
                return null;
            }
            return ManagementFactory.getMemoryPoolMXBeans();
        } catch (Exception | UnsatisfiedLinkError exception) {
            MEMORY_POOL_MBEAN_ERROR.set(true);
            CommonLogger.warn(exception.getMessage());
            CommonLogger.error(exception);
            return null;
        }
    }

    /**
     * This method return empty if was error during get garbage collector MBean manager
     *
     * @return MBeans or empty if was error
     */
    public static Optional<List<GarbageCollectorMXBean>> getGarbageCollectorMXBeans() {
        try {
            if (!GARBAGE_COLLECTOR_MBEAN_ERROR.get()) {
                return Optional.of(ManagementFactory.getGarbageCollectorMXBeans());
            }
        } catch (Exception | UnsatisfiedLinkError exception) {
            GARBAGE_COLLECTOR_MBEAN_ERROR.set(true);
            CommonLogger.warn(exception.getMessage());
            CommonLogger.error(exception);
        }
        return Optional.empty();
    }

    /**
     * This method return null if was error during get operating system MBean manager
     *
     * @return MBean or null if was error
     */
    public static OperatingSystemMXBean getOperatingSystemMXBeanOrNull() {
        try {
            if (OPERATING_SYSTEM__MBEAN_ERROR.get()) {
                return null;
            }
            return ManagementFactory.getOperatingSystemMXBean();
        } catch (Exception | UnsatisfiedLinkError exception) {
            OPERATING_SYSTEM__MBEAN_ERROR.set(true);
            CommonLogger.warn(exception.getMessage());
            CommonLogger.error(exception);
            return null;
        }
    }

    /**
     * @return available processor count, or 1 if the MBean is unavailable
     */
    public static int getAvailableProcessors() {
        OperatingSystemMXBean operatingSystemMXBean = getOperatingSystemMXBeanOrNull();
        if (operatingSystemMXBean != null) {
            return operatingSystemMXBean.getAvailableProcessors();
        }
        // Falls back to 1 so callers always get a positive processor count, even without the
        // MBean.
        return 1;
    }
}
