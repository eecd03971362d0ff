/*
 * Declares native heap-inspection calls and decides once, at class load, whether they are usable.
 * INIT_OK becomes true only when the enable_heap_monitoring setting is on and a first native call
 * returns without throwing. Callers are expected to check INIT_OK before using any native method
 * here.
 */
package aries.control.jni;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;

public class JvmTiJni {
	public static boolean INIT_OK = false;

	static {
		try {
			if(ConfigCache.getBoolean("enable_heap_monitoring")) {
				// 첫번째 네이티브 호출로 모듈이 사용 가능한지 확인.
				getExaustedResourceInfo();
				INIT_OK = true;
				Logger.info("[JvmTiJni] Jennifer heap monitoring module loaded successfully.");
			} else {
				INIT_OK = false;
			}
		} catch (Throwable thr) {
			Logger.info(thr);
			INIT_OK = false;
		}
	}

	public static native String getTopLoadedClasses(int top, String order,  String lib);
	public static native String getTopLoadedObjects(int top, String order, String lib);
	public static native String getTopLoadedObjectsLimit(int size, int top, String order, String lib);
	public static native long getObjectSize(Object obj);
	public static native int getExaustedResourceInfo();
	public static native String getLargeObjectInfo();
	public static native String getHeapDump(int top, int level, String lib);
	public static native String getHeapDumpFromFile(String filename, int top, int level, String lib);
	public static native boolean dumpHeap(String name, int top, int level, String lib);
	public static native String getTaggingRetainedObjectList(int size);
	public static native void removeTag();
}
