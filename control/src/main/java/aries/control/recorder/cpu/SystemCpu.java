/*
 * Picks one CPU reader in prepare: /proc statistics first, then JMX, then the native library,
 * returning false when none works. Each process call fills the shared five-slot detail array,
 * stores system CPU under key 402 and process CPU under 401, and passes both to
 * InternalResourceMonitor. For non-JMX sources it also queues the split CPU shares. Negative
 * readings are skipped.
 */
package aries.control.recorder.cpu;

import aries.base.AgentSendPriority;
import aries.base.ClassFileVersion;
import aries.base.InternalResourceMonitor;
import aries.base.JavaVersion;
import aries.base.RawDataSender;
import aries.base.config.ConfigCache;
import aries.base.core.SystemInfo;
import aries.base.log.Logger;
import aries.control.IMetricRecorder;
import aries.control.PerformanceData;
import aries.control.jni.JNIWrapper;
import aries.control.recorder.active.RawDataFromAgentObjectOfControlModule;
import aries.util.ImmutableByteArray;
import aries.util.SystemProperty;

import java.io.File;
import java.util.Arrays;

public class SystemCpu implements IMetricRecorder {

	private static enum CpuSource {
		NONE, JMX, PROC, JNI
	};

	/**
	 * Reused on every call, with slots in the order user, sys, nice, wait, idle.
	 */
	private final float[] detail = new float[5];
	/**
	 * Kept so cpuDetail can skip JMX, whose readers never write detail.
	 */
	private CpuSource cpuSource = CpuSource.NONE;

	private ICPU impl;

	@Override
	public boolean prepare() {
		if (initProc()) {
			return true;
		} else if (initJmx()) { // JMX
			return true;
		} else {
			initJni(); // JNI CPU reader

			if (JNIWrapper.isInitialize()) {
				return true;
			}
		}
		return false;
	}

	private boolean initProc() {
		if (ConfigCache.getBoolean("_force_jmx_system_resource")) {
			return false;
		}

		int pid = (int) SystemInfo.getProcessPID();
		if (pid < 1) {
			return false;
		}

		File file = new File("/proc/" + pid, "stat");
		if (file.exists()) {
			this.impl = new ProcStatCpu(pid);

			// The first call only stores a baseline. The second gives the first real reading, and
			// it exceeds -1 only if /proc/stat was parsed.
			this.impl.getSystemCPU(detail);
			// remove first delay value
			if (this.impl.getSystemCPU(detail) > -1) {
				this.cpuSource = CpuSource.PROC;
				Logger.info("I005", "CPU : loaded the procstat(" + pid + ") ");

				return true;
			}
		}
		return false;
	}

	private boolean initJmx() {
		// JMX is skipped when the native library is already initialized or Java is older than 5.
		if (JNIWrapper.isInitialize() || JavaVersion.isLessThan(ClassFileVersion.JAVA_V5)) {
			return false;
		}
		// CPU stat
		if (ConfigCache.getBoolean("enable_jmx_for_system_resource")) {
			try {
				// Java 6 gets the load-average reader JmxCpu6; every other version gets JmxCpu7.
				this.impl = (JavaVersion.is(ClassFileVersion.JAVA_V6)) ? (new JmxCpu6()) : (new JmxCpu7());

				// Both probe readings must exceed -1; JmxCpu6's first process reading is its
				// seeding 0, which passes.
				if (!(this.impl.getSystemCPU(this.detail) > -1) || !(this.impl.getProcessCPU() > -1)) {
					return false;
				}
				this.cpuSource = CpuSource.JMX;
				Logger.info("I003", "CPU : loaded jmx for " + SystemProperty.JAVA_VM_NAME + "("
						+ SystemProperty.JAVA_VM_VERSION + ")");
				return true;
			} catch (NoClassDefFoundError e) {
				Logger.info("D003", "CPU : not support jmx " + SystemProperty.JAVA_VM_NAME + "("
						+ SystemProperty.JAVA_VM_VERSION + ")");
				Logger.debug("D003", e.getMessage());
			}
		}
		return false;
	}

	private void initJni() {
		if (JNIWrapper.isInitialize()) {
			this.impl = new JniCpu();
			this.cpuSource = CpuSource.JNI;
			Logger.info("I007", "CPU : loaded JNI CPU module");
		}
	}

	@Override
	public void process(PerformanceData instance) {
		if (this.impl == null) {
			return;
		}

		// Cleared first so that readers that never write detail leave zeros.
		Arrays.fill(this.detail, 0);
		float systemCPU = this.impl.getSystemCPU(this.detail);
		float procCpu = this.impl.getProcessCPU();

		if (systemCPU >= 0) {
			InternalResourceMonitor.getInstance().setSystemCpuDetail(this.detail);
			instance.set((short) 402, systemCPU);
			cpuDetail();
		}
		if (procCpu >= 0) {
			InternalResourceMonitor.getInstance().setProcCpu(procCpu);
			instance.set((short) 401, procCpu);
		}
	}

	private void cpuDetail() {
		if (cpuSource == CpuSource.JMX) {
			return;
		}

		float sumOfDetail = 0;
		for (float aDetail : detail) {
			sumOfDetail += aDetail;
		}

		ImmutableByteArray merged;
		// A zero sum, meaning no shares were filled, sends all zeros. The arguments pass wait,
		// nice, user, sys, taken from slots 3, 2, 0, 1.
		if (sumOfDetail > 0) {
			merged = RawDataFromAgentObjectOfControlModule.marshallSeparatedCpuUsage(detail[3], detail[2], detail[0],
					detail[1]);
		} else {
			merged = RawDataFromAgentObjectOfControlModule.marshallSeparatedCpuUsage(0, 0, 0, 0);
		}
		RawDataSender.enqueueSending(AgentSendPriority.ESSENTIAL_HIGH, 12,
				merged);
	}

}
