package aries.base.util;

import aries.base.MessageId;
import aries.base.log.Logger;

/**
 * Creates objects of classes that are looked up by name in a given class loader (the agent's module loaders).
 */
public class ClassNewInstance {

    private ClassNewInstance() {
    }

    /**
     * @return a new object of the class made with its no-argument constructor, or null if that fails
     */
    public static Object newInstanceOrNull(ClassLoader loader, String className) {
        try {
            return Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
        } catch (Throwable throwable) {
            Logger.info(MessageId.I001, "cannot create " + className);
            Logger.info(MessageId.I001, throwable);
            return null;
        }
    }

    /**
     * @return a new object of the class, or null if that fails or the object is not of the given type
     */
    public static <T> T newInstanceOrNull(ClassLoader loader, Class<T> type, String className) {
        Object object = newInstanceOrNull(loader, className);
        if (object != null && !type.isInstance(object)) {
            Logger.info(MessageId.I001, className + " is not " + type.getName());
            return null;
        }
        return type.cast(object);
    }
}
