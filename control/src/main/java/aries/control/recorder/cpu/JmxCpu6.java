/*
 * Measures process CPU from deltas of JVM uptime and process CPU time, and system CPU from the
 * load average. Both methods are looked up by reflection on the operating-system bean, so a
 * missing bean or method makes that reading -1, as does any exception. getProcessCPU keeps the
 * previous sample in two fields: the first call only seeds them and returns 0, and each later call
 * measures the interval since the one before.
 */
package aries.control.recorder.cpu;

import aries.base.log.Logger;
import aries.base.util.ClassUtility;
import aries.util.JMXManagementFactory;

import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;

public class JmxCpu6 implements ICPU {

    private final OperatingSystemMXBean operatingSystemMXBean = JMXManagementFactory.getOperatingSystemMXBeanOrNull();
    private final RuntimeMXBean runtimeMXBean = JMXManagementFactory.getRuntimeMXBeanOrNull();
    private Method systemLoadAverage = null;
    private Method getProcessCpuTime = null;
    /**
     * Stays 1 if the bean is absent or lookup fails, keeping the divisions below valid.
     */
    private int availableProcessors = 1;

    public JmxCpu6() {
        try {
            if (operatingSystemMXBean != null) {
                availableProcessors = operatingSystemMXBean.getAvailableProcessors();
                systemLoadAverage = ClassUtility.getMethodOrNull(operatingSystemMXBean.getClass(), "getSystemLoadAverage");
                getProcessCpuTime = ClassUtility.getMethodOrNull(operatingSystemMXBean.getClass(), "getProcessCpuTime");
            }
        } catch (Exception e) {
            Logger.info("I003", e);
        }
    }

    private long lastProcessCpuTime;
    private long lastProcessTime;

    @Override
    public float getProcessCPU() {
        if (getProcessCpuTime == null || runtimeMXBean == null) {
            return -1f;
        }

        try {
            long processTime = runtimeMXBean.getUptime();
            long processCpuTime = (Long) getProcessCpuTime.invoke(operatingSystemMXBean);

            // Zero uptime here means no earlier sample, so this call only records the baseline.
            if (lastProcessTime == 0) {
                lastProcessCpuTime = processCpuTime;
                lastProcessTime = processTime;
                return 0f;
            }

            double elapsedTime = processTime - lastProcessTime;
            double elapsedCpuTime = processCpuTime - lastProcessCpuTime;
            // CPU time is in nanoseconds and uptime in milliseconds, so the factor 10000 folds the
            // unit change and the percent together: 500,000,000 ns over 1000 ms on 2 processors
            // gives 500e6 / (1000 * 10000 * 2) = 25.
            double ratio = elapsedCpuTime / (elapsedTime * 10000 * availableProcessors);

            lastProcessCpuTime = processCpuTime;
            lastProcessTime = processTime;

            // Results are capped at 99, so a reading of 130 is reported as 99.
            return (float) Math.min(99F, ratio);
        } catch (Exception e) {
            Logger.info("I001", e.getMessage());
        }
        return -1f;
    }

    @Override
    public float getSystemCPU(float[] detail) {
        if (systemLoadAverage == null) {
            return -1f;
        }
        try {
            Number value = (Number) systemLoadAverage.invoke(operatingSystemMXBean);
            // A negative load average means the platform cannot supply one.
            if (value.intValue() < 0) {
                return -1f;
            }
            // The load is spread per processor as a percentage: a load of 1.5 on 4 processors
            // gives 37.5, and anything above 100 becomes 100.
            float value1 = value.floatValue() * 100 / availableProcessors;
            return value1 > 100 ? 100 : value1;
        } catch (Exception e) {
            Logger.info("I001", e.getMessage());
        }
        return -1f;
    }

}
