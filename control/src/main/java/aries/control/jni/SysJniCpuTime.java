/*
 * Holds one sample of CPU tick counters split into user, system, nice, wait and idle. Supports
 * differencing two samples and turning a sample into a busy percentage.
 */
package aries.control.jni;

public class SysJniCpuTime {
	public long user;
	public long system;
	public long nice;
	public long wait;
	public long idle;

	public SysJniCpuTime() {
	}

	public long GetTotalCpuTime() {
		long rtn = user + system + nice + wait + idle;
		// A zero sum becomes 1 so that callers dividing by it never divide by zero.
		if (rtn == 0) return 1;
		return rtn;
	}

	public void Clear() {
		idle = wait = user = system = nice = 0;
	}

	public float GetCpuUsage() {
		float total = GetTotalCpuTime();
		float used = total - idle;
		// With idle 75 of 100 ticks, this gives 25.
		return used / total * 100.0f;
	}

	/**
	 * Subtraction is field by field, with rhs as the earlier sample.
	 */
	public SysJniCpuTime Substract(SysJniCpuTime rhs) {
		SysJniCpuTime rtn = new SysJniCpuTime();
		rtn.user = user - rhs.user;
		rtn.system = system - rhs.system;
		rtn.nice = nice - rhs.nice;
		rtn.wait = wait - rhs.wait;
		rtn.idle = idle - rhs.idle;

		return rtn;
	}
}
