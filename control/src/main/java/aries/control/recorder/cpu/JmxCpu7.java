/*
 * Reads process and system CPU load through JMX methods found by reflection on the
 * operating-system bean, turning the 0 to 1 fraction into a percentage capped at 100. initialize
 * is set only when both lookups finish without an exception, but either method may still be null.
 * A null method, an exception, or a negative or NaN load yields -1.
 */
package aries.control.recorder.cpu;

import aries.base.ClassFileVersion;
import aries.base.JavaVersion;
import aries.base.log.Logger;
import aries.base.util.ClassUtility;
import aries.util.JMXManagementFactory;

import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

public class JmxCpu7 implements ICPU {

	private final OperatingSystemMXBean operatingSystemMXBean = JMXManagementFactory.getOperatingSystemMXBeanOrNull();
	private final AtomicBoolean initialize = new AtomicBoolean(false);
	private Method systemCpuLoad = null;
	private Method getProcessCpuLoad = null;

	public JmxCpu7() {
		try {
			if (operatingSystemMXBean != null) {
				systemCpuLoad = ClassUtility.getMethodOrNull(operatingSystemMXBean.getClass(), "getSystemCpuLoad");
				getProcessCpuLoad = ClassUtility.getMethodOrNull(operatingSystemMXBean.getClass(), "getProcessCpuLoad");
				initialize.set(true);
			}
		} catch (Exception e) {
			// On Java above 9 the module system can refuse reflective access to the bean's
			// internal class, so a message starting "Unable to" adds a hint about --add-opens.
			if (JavaVersion.isGreaterThan(ClassFileVersion.JAVA_V9)) {
				String message = e.getMessage();
				Logger.info("I003", message);
				if (message.startsWith("Unable to")) {
					Logger.info("I003", "To use this feature, use the --add-opens Java option.");
					Logger.info("I003", "  ex) --add-opens=jdk.management/com.sun.management.internal=ALL-UNNAMED");
				}
			} else {
				Logger.info("I003", e);
			}
		}
	}

	@Override
	public float getProcessCPU() {
		if (!initialize.get()) {
			return -1f;
		}
		try {
			// If the method is null, invoke throws and the catch returns -1.
			return adjust(getProcessCpuLoad, (Number) getProcessCpuLoad.invoke(operatingSystemMXBean));
		} catch (Exception e) {
			Logger.info("I001", e.getMessage());
		}
		return -1f;
	}

	@Override
	public float getSystemCPU(float[] detail) {
		if (!initialize.get()) {
			return -1f;
		}
		try {
			return adjust(systemCpuLoad, (Number) systemCpuLoad.invoke(operatingSystemMXBean));
		} catch (Exception e) {
			Logger.info("I001", e.getMessage());
		}
		return -1f;
	}

	private float adjust(Method m, Number value) {
		if (m == null) {
			return -1f;
		}
		float v;
		try {
			v = value.floatValue();
			// Written as a negated comparison so that NaN, which fails every comparison, also
			// returns -1.
			if (!(v >= 0)) {
				return -1f;
			}
		} catch (Exception logException) {
			Logger.info("I001", logException.getMessage());
			return -1f;
		}
		// A load of 0.37 becomes 37.
		float value1 = v*100;
		return value1 > 100 ? 100 : value1;
	}

}
