/*
 * Re-instruments classes that are already loaded in the JVM after point-cut settings change. Each
 * public entry point returns early unless the redefine_classes setting is on, the input is
 * non-empty and the agent supports redefinition. It then matches every loaded class against each
 * configured pattern in redefineBefore, collects current bytecode and refreshes the point-cut
 * resolver in redefineAfter, and hands the class definitions to a RedefineWorker on
 * REDEFINE_PROCESSOR. restore also prunes auto-profile entries before that refresh. Failures are
 * logged, not thrown.
 */
package aries.control.pointcut;

import aries.base.JavaAgent;
import aries.base.config.Config;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.control.ControlModuleExecutors;
import aries.control.RealTransformerImpl;
import aries.control.bci.util.PointCutUtility;
import aries.util.StringCompare;
import aries.util.StringKeyHashtable;
import aries.util.StringSet;
import aries.util.StringUtils;

import java.lang.instrument.ClassDefinition;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

public class PointCutUtil {

	private PointCutUtil() {
	}

	/**
	 * Splits at the first space, so "com.a.Foo bar" yields {"com.a.Foo", "bar"}. With no space, or
	 * a space at index 0, the whole trimmed string becomes the class part and the method part is
	 * null.
	 */
	public static String[] divideClassMethod(String intercept) {
		String[] buff = new String[2];
		int idx = intercept.indexOf(" ");
		if (idx <= 0) {
			buff[0] = intercept.trim();
			buff[1] = null;
		} else {
			buff[0] = intercept.substring(0, idx).trim();
			buff[1] = intercept.substring(idx + 1).trim();
		}
		return buff;
	}

	/**
	 * Follows the same flow as redefine(String[], int), but prunes auto-profile config for the
	 * matched classes between collecting targets and redefining them.
	 */
	public static void restore(String[] intercepts, int type) {
		
		if (ConfigCache.getBoolean("redefine_classes") == false) return;
		if (isEmptyAndRedefineNotSupported(intercepts)) return;
		
		List<Class<?>> targetList = new ArrayList<>();
		Class<?>[] loadedClasses = JavaAgent.getAllLoadedClasses();
		for (String intercept : intercepts) {
			redefineBefore(loadedClasses, intercept, targetList);
		}
		// Runs before redefineAfter, so auto_profile_method_class is already pruned when the
		// resolver is refreshed and the classes are redefined.
		restoreAutoProfile(targetList, type);
		redefineAfter(targetList, type);
	}

	public static boolean redefine(Class<?> clazz, byte[] buff) {
		return PointCutUtility.redefine(clazz, buff);
	}

	/**
	 * Entries with a null class or null bytes are dropped. An exception while building the
	 * definitions is logged and swallowed.
	 */
	private static void redefine(Map<Class<?>, byte[]> classes) {

		if (classes == null || classes.isEmpty()) return;

		try {
			List<ClassDefinition> definitionList = classes.keySet().stream().filter(e -> e != null && classes.get(e) != null)
					.map(e -> new ClassDefinition(e, classes.get(e))).collect(Collectors.toList());
			redefine(definitionList);
		} catch (Exception e) {
			Logger.info("I001", "redefine(Map<Class<?>, byte[]> classes)");
			Logger.info("I001", e);
		}
	}
	
	/**
	 * The caller blocks for at most _timeout_redefine seconds. If that value is 0 or negative, the
	 * method returns right after submitting and never waits for the result.
	 */
	private static void redefine(List<ClassDefinition> definitionList) {
		
		if (definitionList.isEmpty()) return;
		FutureTask<Boolean> future = new FutureTask<>(new RedefineWorker(definitionList));
		
		try {
			ControlModuleExecutors.REDEFINE_PROCESSOR.submit(future);
			long timeout = ConfigCache.getLong("_timeout_redefine");
			// future.get yields false when the worker caught a Throwable, and that failure is only
			// logged.
			if (timeout > 0 && !future.get(timeout, TimeUnit.SECONDS)) {
				Logger.info("D006", "redefine has failed.");
			}
		} catch (TimeoutException e) {
			// The task is cancelled with interrupt on timeout, although any batches the worker has
			// already redefined stay redefined.
			future.cancel(true);
			Logger.info("D006", timeoutExceptionMessage());
		} catch (Exception e) {
			Logger.info("D006", e);
		}

	}
	
	private static String timeoutExceptionMessage() {
		return String.format("redefine has failed to working because timeout(%d sec).", ConfigCache.getLong("_timeout_redefine"));
	}


	
	/**
	 * Only the table's keys are used as class patterns; its values play no part here.
	 */
	public static void redefine(StringKeyHashtable intercepts, int type) {
		
		if (ConfigCache.getBoolean("redefine_classes") == false) return;
		if (isEmptyAndRedefineNotSupported(intercepts)) return;
	
		List<Class<?>> targetList = new ArrayList<>();
		Class<?>[] loadedClasses = JavaAgent.getAllLoadedClasses();
		Enumeration<?> e = intercepts.keys();
		while (e.hasMoreElements()) {
			String classZ = (String) e.nextElement();
			redefineBefore(loadedClasses, classZ, targetList);
		}
		redefineAfter(targetList, type);
	}
	
	
	/**
	 * Returns true when there is nothing to do: null or empty input, or a JVM without class
	 * redefinition.
	 */
	private static boolean isEmptyAndRedefineNotSupported(StringKeyHashtable classes) {
		return classes == null || classes.isEmpty() || !JavaAgent.isRedefineClassesSupported();
	}
	
	private static boolean isEmptyAndRedefineNotSupported(String[] classes) {
		return classes == null || classes.length == 0 || !JavaAgent.isRedefineClassesSupported();
	}
	
	
	public static void redefine(String[] intercepts, int type) {
		if (ConfigCache.getBoolean("redefine_classes") == false) return;
		if (isEmptyAndRedefineNotSupported(intercepts)) return;
		
		List<Class<?>> targetList = new ArrayList<>();
		Class<?>[] loadedClasses = JavaAgent.getAllLoadedClasses();
		for (String intercept : intercepts) {
			redefineBefore(loadedClasses, intercept, targetList);
		}
		redefineAfter(targetList, type);
	}
	
	/**
	 * Takes the text before the first space as a class-name pattern and matches it through
	 * StringCompare against every loaded class. It skips interfaces and names that ignorePattern
	 * rejects. A class matched by two patterns is added twice, and the HashMap in redefineAfter
	 * collapses the duplicates.
	 */
	private static void redefineBefore(Class<?>[] loadedClasses, String classZ, List<Class<?>> targetList) {
		
		if (StringUtils.isNone(classZ) || loadedClasses == null || loadedClasses.length == 0) return;
		
		String[] buff = divideClassMethod(classZ);
		String className = buff[0];
		// java.lang.Object is never a target, even when configured.
		if (className.equals("java.lang.Object")) return;
			
		StringCompare wc = new StringCompare(className);
		for (Class<?> clazz : loadedClasses) {
			String name = clazz.getName();
			if (PointCutUtility.ignorePattern(name, false)) continue;
			if (wc.include(name) && !clazz.isInterface()) {
				targetList.add(clazz);
			}
		}
	}
	
	

	/**
	 * Classes whose bytecode is null or empty are left out. The resolver refresh runs before the
	 * redefinition, and it runs even when no class matched.
	 */
	private static void redefineAfter(List<Class<?>> targetList, int type) {

		Map<Class<?>, byte[]> classMap = new HashMap<>();
		for (Class<?> clazz : targetList) {
			byte[] buff = PointCutUtility.getByteCode(clazz);
			if (buff != null && buff.length > 0)
				classMap.put(clazz, buff);
		}
		RealTransformerImpl.getInstance().getPointCutResolver().refresh(type);
		redefine(classMap);

	}
	
	
	// Removes auto-configured profile entries that belong to the restored classes.
	private static void restoreAutoProfile(List<Class<?>> targetList, int type) {
		
		// Acts only for type 11 and only when auto profile is enabled.
		if (Config.enable_auto_profile == false || type != 11) return;
		
		StringSet autoConfiguredList = ConfigCache.getStringSet("auto_profile_method_class");
		// Loops over a snapshot array, so removing entries from the set inside the loop does not
		// disturb the iteration.
		String[] temp = autoConfiguredList.toStrings();
		
		int count = 0;
		
		for (Class<?> target : targetList) {
			for (String autoConfigured : temp) {
				// This is a prefix test, so for target com.a.Foo an entry starting com.a.FooBar is
				// removed as well.
				if (autoConfigured.startsWith(target.getName())) {
					autoConfiguredList.remove(autoConfigured);
					count++;
				}
			}
		}
		
		// The pruned set is written back to the config cache only if at least one entry was
		// removed.
		if (count > 0) {
			ConfigCache.put("auto_profile_method_class", autoConfiguredList.toStrings());
		}
		
	}

}
