/*
 * Passes CPU readings through to native JNIWrapper calls, but returns 0 without calling them while
 * enable_collect_system_resource is off. use_physical_cpu, default false, selects the physical-CPU
 * system reading.
 */
package aries.control.recorder.cpu;

import aries.base.config.ConfigCache;
import aries.control.jni.JNIWrapper;

public class JniCpu implements ICPU {

	@Override
	public float getProcessCPU() {
		if (ConfigCache.getBoolean("enable_collect_system_resource")) {
			return JNIWrapper.getProcCpu();
		}
		return 0.0f;
	}

	@Override
	public float getSystemCPU(float[] detail) {
		if (ConfigCache.getBoolean("enable_collect_system_resource")) {
			if (ConfigCache.getBoolean("use_physical_cpu", false)) {
				return JNIWrapper.getPhysicalSysCpu(detail);
			} else {
				return JNIWrapper.getSysCpu(detail);
			}
		}
		return 0.0f;
	}
}
