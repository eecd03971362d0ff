package aries.base.util;

import aries.base.MessageId;
import aries.base.log.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reflection helpers: classes, fields and methods looked up by name (made accessible), their values and calls.
 */
public class ClassUtility {

    private ClassUtility() {
    }

    public static Class<?> forNameOrNullIfOccurException(String className) {
        try {
            return Class.forName(className);
        } catch (Throwable throwable) {
            Logger.info(MessageId.I001, "class not found : " + className + " (" + throwable + ")");
            return null;
        }
    }

    public static Class<?> forNameOrNullIfOccurException(String className, boolean initialize, ClassLoader loader) {
        try {
            return Class.forName(className, initialize, loader);
        } catch (Throwable throwable) {
            Logger.debug(MessageId.I001, "class not found : " + className + " (" + throwable + ")");
            return null;
        }
    }

    /**
     * @return the location of the class path entry that holds the class, e.g. jar:file:/agent/jennifer.jar!/, or null
     */
    public static URL getLocation(Class<?> clazz) {
        String resource = clazz.getName().replace('.', '/') + ".class";
        URL url = clazz.getResource("/" + resource);
        if (url == null) {
            return null;
        }
        String spec = url.toString();
        int end = spec.indexOf("!/");
        try {
            return new URL(end >= 0 ? spec.substring(0, end + 2) : spec.substring(0, spec.length() - resource.length()));
        } catch (MalformedURLException e) {
            return url;
        }
    }

    /**
     * @return the field declared by exactly that class, made accessible, or null
     */
    public static Field getDeclaredFieldOrNull(Class<?> clazz, String name) {
        try {
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the field declared by the class or one of its superclasses, made accessible, or null
     */
    public static Field getFieldOrNull(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            Field field = getDeclaredFieldOrNull(c, name);
            if (field != null) {
                return field;
            }
        }
        return null;
    }

    public static void setAccessible(Field field, boolean flag) {
        try {
            field.setAccessible(flag);
        } catch (RuntimeException e) {
            Logger.debug(MessageId.I001, e.getMessage());
        }
    }

    public static Object getFieldValueOrNull(Object object, Field field) {
        if (field == null) {
            return null;
        }
        try {
            return field.get(object);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the value of the field of the object's class or of one of its superclasses, or null
     */
    public static Object getFieldValue(Object object, String name) {
        return object == null ? null : getFieldValueOrNull(object, getFieldOrNull(object.getClass(), name));
    }

    public static Object getDeclaredFieldValue(Object object, String name) {
        return getFieldValue(object, name);
    }

    /**
     * @return the value of the field declared by exactly that class
     * @throws IllegalArgumentException if the class has no such field or it cannot be read
     */
    public static Object getDeclaredFieldValue(Object object, Class<?> clazz, String name) {
        try {
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception e) {
            throw new IllegalArgumentException(clazz.getName() + "." + name, e);
        }
    }

    /**
     * @return the method declared by exactly that class, made accessible, or null
     */
    public static Method getDeclaredMethodOrNull(Class<?> clazz, String name, Class<?>... parameterTypes) {
        try {
            Method method = clazz.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the public method of the class (declared or inherited), made accessible, or null if there is none
     * @throws RuntimeException when the JVM refuses the access (a module that is not open)
     */
    public static Method getMethodOrNull(Class<?> clazz, String name, Class<?>... parameterTypes) {
        try {
            Method method = clazz.getMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * @return the result of the call, or the default value when the method is null, fails or returns null
     */
    @SuppressWarnings("unchecked")
    public static <T> T invoke(Object object, Method method, T defaultValue, Object... args) {
        if (method == null) {
            return defaultValue;
        }
        try {
            Object result = method.invoke(object, args);
            return result == null ? defaultValue : (T) result;
        } catch (Exception e) {
            Logger.debug(MessageId.I001, e);
            return defaultValue;
        }
    }

    /**
     * @return the result of the object's public method of that name without parameters, or null
     */
    public static Object invokeMethod(Object object, String name) {
        if (object == null) {
            return null;
        }
        try {
            return invoke(object, getMethodOrNull(object.getClass(), name), null);
        } catch (RuntimeException e) {
            Logger.debug(MessageId.I001, e);
            return null;
        }
    }
}
