/*
 * Switches instrumentation of ThreadPoolExecutor and AbstractExecutorService on or off at run time
 * by redefining the loaded classes. turnOnExecutor compares the request with a shared flag and,
 * when they differ, runs doProcess and doProcess2, which fetch each class's byte code, patch it
 * when turning on or reuse the fetched bytes when turning off, and redefine the class.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.control.bci.Patch;
import aries.control.bci.type.JvmAbstractExecutorServiceType;
import aries.control.bci.type.JvmThreadPoolExecutorType;
import aries.control.bci.util.PointCutUtility;

import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ThreadPoolExecutor method를 Hooking하기 위한 class
 */
public class ExecutorServicePointCut {
	/**
	 * Each Patch is built once and reused for every later switch.
	 */
	private static final Patch patch = JvmThreadPoolExecutorType.TYPE.create();
	private static final Patch abstractExecutorService = JvmAbstractExecutorServiceType.TYPE.create();

	private static final AtomicBoolean statThread = new AtomicBoolean(false);

	/**
	 * @param on
	 */
	public synchronized static void turnOnExecutor(boolean on) {
		// Asking for the current state does nothing; synchronized keeps two callers from
		// redefining at once.
		if (statThread.get() != on) {
			try {
				doProcess(ThreadPoolExecutor.class, on);
				doProcess2(AbstractExecutorService.class, on);
			} finally {
				// In finally, so the flag and enable_async_executor hold the requested state even
				// if a redefinition throws.
				statThread.set(on);
				ConfigCache.put("enable_async_executor", on);
				ConfigCache.setModified(true);
			}
		}
	}
	
	/**
	 * doProcess
	 * @param clazz
	 * @param on
	 */
	private static void doProcess(Class<?> clazz, boolean on) {
		byte[] classFileBuffer = PointCutUtility.getByteCode(clazz);
		// If no byte code is found, that class is left untouched and the other class is still
		// handled.
		if (!PointCutUtility.isExist(classFileBuffer))
			return;

		byte[] hookedClassFileBuffer;
		if (on) {
			patchLog(clazz);
			hookedClassFileBuffer = patch.patch(classFileBuffer);
		} else {
			// Turning off redefines the class with the fetched bytes and no patch applied.
			hookedClassFileBuffer = classFileBuffer;
		}

		PointCutUtility.redefineAfterDump(clazz, classFileBuffer, hookedClassFileBuffer);
	}

	/**
	 * doProcess
	 * @param clazz
	 * @param on
	 */
	private static void doProcess2(Class<?> clazz, boolean on) {
		byte[] classFileBuffer = PointCutUtility.getByteCode(clazz);
		if (!PointCutUtility.isExist(classFileBuffer))
			return;

		byte[] hookedClassFileBuffer;
		if (on) {
			patchLog(clazz);
			hookedClassFileBuffer = abstractExecutorService.patch(classFileBuffer);
		} else {
			hookedClassFileBuffer = classFileBuffer;
		}

		PointCutUtility.redefineAfterDump(clazz, classFileBuffer, hookedClassFileBuffer);
	}

	/**
	 * Log문 출력.
	 * 
	 * @param clazz
	 */
	private static void patchLog(Class<?> clazz) {
		Logger.info("I002", "RT Class redefine " + clazz.getName());
		Logger.info("I001", "[BCI ExecutorServicePointCut] " + clazz.getName(), (byte) 1);
	}
}
