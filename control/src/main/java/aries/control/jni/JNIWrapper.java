package aries.control.jni;

/**
 * Static facade over SysJni, which checks INIT_OK before every native call. Call isInitialize
 * before using the others.
 */
public class JNIWrapper {

	/**
	 * 네이티브 라이브러리가 로딩되고 정상적으로 사용할 수 있는 상태인지 여부 반환.
	 * @return 사용가능하면 true
	 */
	public static boolean isInitialize() {
		return SysJni.INIT_OK;
	}

	public static float getProcCpu() {
		return SysJni.getProcCpu();
	}

	public static float getPhysicalSysCpu(float[] coreCpu) {
		return SysJni.getPhysicalSysCpu(coreCpu);
	}

	public static float getSysCpu(float[] coreCpu) {
		return SysJni.getSysCpu(coreCpu);
	}

	public static long getSysMem() {
		return SysJni.getSysMem();
	}

	public static long getSysFreeMem() {
		return SysJni.getSysFreeMem();
	}

	public static long getProcMem() {
		return SysJni.getProcMem();
	}

}
