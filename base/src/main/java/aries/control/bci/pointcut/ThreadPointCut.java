/*
 * Switches bytecode hooks on java.lang.Thread on and off at runtime. turnOnThread acts only when
 * the requested state differs from the recorded one. doThread then fetches the class bytes and,
 * when turning on, patches them with the IBM or the standard thread patch; when turning off, it
 * reuses the unpatched bytes. It then redefines the class.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.control.bci.Patch;
import aries.control.bci.type.IbmThreadType;
import aries.control.bci.type.ThreadType;
import aries.control.bci.util.PointCutUtility;
import aries.util.SystemProperty;

import java.util.concurrent.atomic.AtomicBoolean;

public class ThreadPointCut {

	private static final Patch patchThread = ThreadType.TYPE.create();
	private static final Patch patchThreadForIbm = IbmThreadType.TYPE.create();
	private static final AtomicBoolean statThread = new AtomicBoolean(false);

	private ThreadPointCut() {
	}

	public static synchronized void turnOnThread(boolean turnOn) {

		if (statThread.get() != turnOn) {
			try {
				doThread(Thread.class, turnOn);
			} finally {
				statThread.set(turnOn);
				ConfigCache.put("trace_thread", turnOn);
				ConfigCache.setModified(true);
			}
		}
	}

	private static void doThread(Class<?> clazz, boolean turnOn) {

		byte[] classFileBuffer = PointCutUtility.getByteCode(clazz);
		if (!PointCutUtility.isExist(classFileBuffer)) {
			return;
		}

		byte[] hookedClassFileBuffer;
		if (turnOn) {
			patchLog(clazz);
			hookedClassFileBuffer = SystemProperty.IBM_VM ? patchThreadForIbm.patch(classFileBuffer)
					: patchThread.patch(classFileBuffer);
		} else {
			hookedClassFileBuffer = classFileBuffer;
		}

		PointCutUtility.redefineAfterDump(clazz, classFileBuffer, hookedClassFileBuffer);
	}

	private static void patchLog(Class<?> clazz) {
		Logger.info("I002", "RT Class redefine " + clazz.getName());
		Logger.info("I001", "[BCI " + ThreadPointCut.class.getSimpleName() + "] " + clazz.getName(),
				(byte) 1);
	}
}
