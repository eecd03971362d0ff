/*
 * Loads the "sys-" native library once when the class initializes and declares its entry points.
 * INIT_OK is true only when NativeUtil finds a file and Runtime.load succeeds. The CPU methods
 * fill the SysJniCpuTime passed in, which SysJni then reads.
 */
package aries.control.jni;

import aries.base.log.Logger;
import aries.base.util.BaseConfigureUtils;

import java.security.AccessControlException;

public class SysJniImpl {
	private static final String JNI_LIBRARY_PREFIX = "sys-";

	public static boolean INIT_OK = false;

	static {
		try {
			String library = NativeUtil.findLibrary(JNI_LIBRARY_PREFIX);
			// A missing library is only logged, leaving INIT_OK false.
			if (library == null) {
				Logger.info("I001", "no native lib on '" + BaseConfigureUtils.getAgentLibraryPath("libs"));
			} else {
				Runtime.getRuntime().load(library);
				INIT_OK = true;
				Logger.info("I001", "native lib '" + library + "' loaded");
			}
		} catch (AccessControlException e) {
			Logger.debug("D013", e.getMessage());
		} catch (Throwable t) {
			Logger.info("I001", t);
		}
	}

	public static native int getPid();

	public static native int getNCpu();

	public static native long getSysMem();

	public static native long getSysFreeMem();

	public static native long getProcMem();

	public static native long getCurrentThreadCpuTime();

	public static native int kill3();

	/** return CPU usage in percent. Return -1 if failed. */
	public static native float getSysCpu(SysJniCpuTime time);

	/** return CPU usage in percent. Return -1 if failed. */
	public static native float getProcCpu(SysJniCpuTime time);

	/** return CPU usage in percent. Return -1 if failed. */
	public static native float getPhysicalSysCpu(SysJniCpuTime time);

	public static native float getPhysicalProcCpu(SysJniCpuTime time);

	/**
	 * Takes parallel per-core arrays.
	 */
	public static native int getCoreCpu(float[] cpuUsage, SysJniCpuTime[] cpuTime);

	public static native int getPhysicalCoreCpu(float[] cpuUsage, SysJniCpuTime[] cpuTime);
}
