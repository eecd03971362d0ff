/*
 * Reads physical memory totals from the OperatingSystemMXBean by reflection and delegates the
 * process memory reading to JniMemory. The constructor looks up the getter methods once. Each
 * reading returns -1 when the bean, method or JNI layer is unavailable or when the call fails.
 */
package aries.control.recorder.memory;

import aries.base.ClassFileVersion;
import aries.base.JavaVersion;
import aries.base.log.Logger;
import aries.base.util.ClassUtility;
import aries.control.jni.JNIWrapper;
import aries.util.JMXManagementFactory;
import aries.util.SystemProperty;

import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;

public class JmxMemory implements IMemory {

    private final OperatingSystemMXBean operatingSystemMXBean;

    /**
     * Resolved by reflection because the physical-memory getters are not declared on the standard
     * OperatingSystemMXBean interface. A null value means the reading is unavailable.
     */
    private Method getTotalPhysicalMemorySize = null;
    private Method getFreePhysicalMemorySize = null;

    /**
     * Set only when the JNI layer is initialized at construction; otherwise getProcMem returns -1.
     */
    private IMemory jniMemory;


    public JmxMemory() {
        operatingSystemMXBean = JMXManagementFactory.getOperatingSystemMXBeanOrNull();
        if (JNIWrapper.isInitialize()) {
            jniMemory = new JniMemory();
        }
        if (operatingSystemMXBean == null) {
            return;
        } else {
            try {
                // On IBM VMs the total is exposed as getTotalPhysicalMemory instead of
                // getTotalPhysicalMemorySize. The free-memory getter name is the same on both.
                if (SystemProperty.IBM_VM) {
                    this.getTotalPhysicalMemorySize = ClassUtility.getMethodOrNull(operatingSystemMXBean.getClass(), "getTotalPhysicalMemory");
                } else {
                    this.getTotalPhysicalMemorySize = ClassUtility.getMethodOrNull(operatingSystemMXBean.getClass(), "getTotalPhysicalMemorySize");
                }
                this.getFreePhysicalMemorySize = ClassUtility.getMethodOrNull(operatingSystemMXBean.getClass(), "getFreePhysicalMemorySize");
            } catch (Exception ex) {
                // On newer JVMs, reflective access to the internal bean class can be refused. A
                // message starting with Unable to gets a logged hint about --add-opens.
                if (JavaVersion.isGreaterThan(ClassFileVersion.JAVA_V9)) {
                    String message = ex.getMessage();
                    Logger.info("I004", message);
                    if (message.startsWith("Unable to")) {
                        Logger.info("I004", "To use this feature, use the --add-opens Java option.");
                        Logger.info("I004", "  ex) --add-opens=jdk.management/com.sun.management.internal=ALL-UNNAMED");
                    }
                } else {
                    Logger.info("I004", ex);
                }
            }
        }
    }

    @Override
    public long getSysMem() {
        long r = -1;
        if (this.getTotalPhysicalMemorySize == null) {
            return r;
        }
        try {
            // invoke returns a boxed Long, which is unboxed here. If the call throws, the message
            // is logged and r stays -1.
            r = (Long) this.getTotalPhysicalMemorySize.invoke(this.operatingSystemMXBean);
        } catch (Exception ex) {
            Logger.info("I001", ex.getMessage());
        }
        return r;
    }

    @Override
    public long getSysFreeMem() {
        long r = -1;
        if (this.getFreePhysicalMemorySize == null) {
            return r;
        }
        try {
            r = (Long) this.getFreePhysicalMemorySize.invoke(this.operatingSystemMXBean);
        } catch (Exception ex) {
            Logger.info("I001", ex.getMessage());
        }
        return r;
    }

    @Override
    public long getProcMem() {
        if (jniMemory != null) {
            return jniMemory.getProcMem();
        }
        return -1;
    }
}
