/*
 * Looks up methods by reflection on driver objects and caches them per driver and method name, so
 * repeated calls skip the lookup. invoke calls a no-argument method through that cache and returns
 * null on any error.
 */
package aries.runtime.tracer.impl;

import aries.base.log.Logger;
import aries.base.util.ClassUtility;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExternalDBProduct {

	private static final Map<String, Method> METHOD_CACHE = new ConcurrentHashMap<>();

	private ExternalDBProduct() {
	}

	/**
	 * The cache key is driver plus method name only; parameter types are not part of it, so the
	 * first method found for a pair is reused. Lookups that find nothing are not cached and are
	 * retried.
	 */
	public static Method getMethod(String driver, Object c, String method, Class<?>...paramTypes) {
		Method m = METHOD_CACHE.get(driver + method);
		if(m == null) {
			m = getMethod(c, method, paramTypes);
			// ConcurrentHashMap does not accept null values
			if(m != null) {
				METHOD_CACHE.put(driver + method, m);
			}
			return m;
		}
		return m;
	}

	private static Method getMethod(Object c, String method, Class<?>...paramTypes) {
		if(paramTypes == null) {
			return ClassUtility.getMethodOrNull(c.getClass(), method);
		} else {
			return ClassUtility.getMethodOrNull(c.getClass(), method, paramTypes);
		}
	}

	public static Object invoke(String driver, Object obj, String method) {
		try {
			Method m = getMethod(driver, obj, method);
			// A missing method makes m null here; the resulting exception is caught, logged at
			// debug, and null is returned.
			return m.invoke(obj);
		} catch(Exception e) {
			Logger.debug("B010", e);
		}
		return null;
	}

}
