/*
 * Wraps the SysJniImpl native calls behind an INIT_OK check and derives CPU figures. When a native
 * CPU call returns a negative usage, it falls back to differencing the current tick sample against
 * one kept in static fields. For that reason, the first fallback call only stores a baseline.
 */
package aries.control.jni;

import aries.util.Assertion;

public class SysJni {
	static boolean INIT_OK = false;

	static {
		// Copies the load result once; a failed library load leaves every method here guarded by
		// Assertion.check(false).
		INIT_OK = SysJniImpl.INIT_OK;
	}

	public static int getPid() {
		Assertion.check(INIT_OK);
		return SysJniImpl.getPid();
	}

	static int getNCpu() {
		Assertion.check(INIT_OK);
		return SysJniImpl.getNCpu();
	}

	public static long getSysMem() {
		Assertion.check(INIT_OK);
		return SysJniImpl.getSysMem();
	}

	public static long getSysFreeMem() {
		Assertion.check(INIT_OK);
		return SysJniImpl.getSysFreeMem();
	}

	public static long getProcMem() {
		Assertion.check(INIT_OK);
		return SysJniImpl.getProcMem();
	}

	public static int kill3() {
		Assertion.check(INIT_OK);
		return SysJniImpl.kill3();
	}

	public static long getCurrentThreadCpuTime() {
		Assertion.check(INIT_OK);
		return SysJniImpl.getCurrentThreadCpuTime();
	}

	/**
	 * cpu needs at least five slots, filled with user, system, nice, wait and idle shares of the
	 * tick delta. For example, deltas 30, 10, 0, 10, 50 give 0.3, 0.1, 0, 0.1, 0.5 and usage 50.
	 * GetTotalCpuTime never returns 0, so there is no division by zero.
	 */
	private static float getSysCpuImpl(float[] cpu, SysJniCpuTime lastTime, SysJniCpuTime time) {
		SysJniCpuTime subtract = time.Substract(lastTime);
		float total = subtract.GetTotalCpuTime();
		cpu[0] = subtract.user	/ total;
		cpu[1] = subtract.system/ total;
		cpu[2] = subtract.nice	/ total;
		cpu[3] = subtract.wait	/ total;
		cpu[4] = subtract.idle	/ total;
		return subtract.GetCpuUsage();
	}

	private static void setArrayFromSysJniCpuTime(float[] cpu, SysJniCpuTime time) {
		float total = time.user + time.system + time.nice + time.wait + time.idle;
		// A zero total leaves cpu unchanged rather than dividing by zero.
		if (total > 0.0f) {
			cpu[0] = time.user		/ total;
			cpu[1] = time.system	/ total;
			cpu[2] = time.nice		/ total;
			cpu[3] = time.wait		/ total;
			cpu[4] = time.idle		/ total;
		}
	}

	static float getSysCpu(float[] cpu) {
		Assertion.check(INIT_OK);
		SysJniCpuTime time = new SysJniCpuTime();

		float usage = SysJniImpl.getSysCpu(time);
		return usage(cpu, usage, time);
	}
	
	static float getPhysicalSysCpu(float[] cpu) {
		Assertion.check(INIT_OK);
		SysJniCpuTime time = new SysJniCpuTime();

		float usage = SysJniImpl.getPhysicalSysCpu(time);
		return usage(cpu, usage, time);
	}
	
	/**
	 * getSysCpu and getPhysicalSysCpu both fall back through here and share lastPhysicalSysCpuTime
	 * as the previous sample.
	 */
	private static float usage(float[] cpu, float usage, SysJniCpuTime time) {
		if (usage >= 0) {
			setArrayFromSysJniCpuTime(cpu, time);
			return usage;
		}

		// native call failed: compute usage from the difference to the previous sample
		if (lastPhysicalSysCpuTime == null) {
			lastPhysicalSysCpuTime = time;
			return -1.0f;
		}

		usage = getSysCpuImpl(cpu, lastPhysicalSysCpuTime, time);
		lastPhysicalSysCpuTime = time;
		return usage;
	}

	private static SysJniCpuTime lastProcCpuTime = null;
	private static SysJniCpuTime lastPhysicalSysCpuTime = null;
	private static SysJniCpuTime lastProcSysCpuTime = null;

	/**
	 * In the fallback path, the first call stores both samples and returns 0. Later calls divide
	 * the process tick delta, excluding idle, by the system tick delta: 20 process ticks over 200
	 * system ticks gives 10.
	 */
	public static float getProcCpu() {
		Assertion.check(INIT_OK);
		SysJniCpuTime time = new SysJniCpuTime();
		float usage = SysJniImpl.getProcCpu(time);
		if (usage >= 0) {
			return usage;
		}

		SysJniCpuTime sTime = new SysJniCpuTime();
		SysJniImpl.getSysCpu(sTime);
		
		long totalSysCpuTime;
		if (lastProcCpuTime == null || lastProcSysCpuTime == null) {
			totalSysCpuTime = 0;
			usage = 0;
		} else {
			// Both baselines are replaced together below, so the next call differences against
			// this call's pair.
			totalSysCpuTime = sTime.Substract(lastProcSysCpuTime).GetTotalCpuTime();
			SysJniCpuTime subtract = time.Substract(lastProcCpuTime);
			long total = subtract.system + subtract.nice + subtract.user + subtract.wait;
			usage = (((float) total / totalSysCpuTime) * 100);
		}
		
		lastProcCpuTime = time;
		lastProcSysCpuTime = sTime;
		return usage;
	}

}
