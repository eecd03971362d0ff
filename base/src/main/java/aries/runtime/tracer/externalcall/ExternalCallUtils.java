/*
 * Caches reflective method lookups in one process-wide synchronized map, so tracers can call
 * methods on library objects found at runtime without looking them up each time. findFromCache
 * builds a key from the receiver's runtime class, the method name and the parameter type names,
 * resolves a miss through ClassUtility, and returns the stored entry. clear empties the map.
 */
package aries.runtime.tracer.externalcall;

import aries.base.util.ClassUtility;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExternalCallUtils {
    private static final Map<String, Method> METHOD_CACHE;

    static {
        METHOD_CACHE = Collections.synchronizedMap(new LinkedHashMap<>(100));
    }

    private ExternalCallUtils() {
    }

    public static Method findFromCache(Object obj, String name, Class<?>[] argTypes) {
        // The key has the form class.name():type+type+, so a one-String-argument lookup of
        // firstValue on class C gives "C.firstValue():java.lang.String+" and a no-argument lookup
        // gives "C.name():".
        StringBuilder key = new StringBuilder(obj.getClass().getName()).append(".").append(name).append("():");
        for (Class<?> classTypeOfParameter : argTypes) {
            key.append(classTypeOfParameter.getName()).append("+");
        }

        // A null result is stored like any other value, but get then returns null, so a method
        // that cannot be found is looked up again on every call.
        if (METHOD_CACHE.get(key.toString()) != null) {
            return METHOD_CACHE.get(key.toString());
        } else {
            if (argTypes.length > 0) {
                METHOD_CACHE.put(key.toString(), ClassUtility.getMethodOrNull(obj.getClass(), name, argTypes));
            } else {
                METHOD_CACHE.put(key.toString(), ClassUtility.getMethodOrNull(obj.getClass(), name));
            }
        }
        return METHOD_CACHE.get(key.toString());
    }

    public static void clear() {
        ExternalCallUtils.METHOD_CACHE.clear();
    }
}
