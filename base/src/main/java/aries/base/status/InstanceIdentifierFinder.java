/*
 * Finds an application-server instance name, returning null when none is found. The
 * system-property check runs first, and the scan of loaded classes runs only if that check gives
 * nothing. The class-based lookups read a static field or call a static method reflectively. Any
 * reflection failure is logged at debug level and reported as null.
 */
package aries.base.status;

import aries.base.JavaAgent;
import aries.base.log.Logger;
import aries.base.util.ClassUtility;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Properties;

public class InstanceIdentifierFinder {

    private InstanceIdentifierFinder() {
    }

    public static String getInstanceNameOrNull() {
        String vendorEnv = getNameFromSystemPropertyOrNull();
        if (vendorEnv == null) {
            vendorEnv = getNameFromLoadedClassOrNull();
        }
        return vendorEnv;
    }

    /**
     * Returns the value of one fixed property if it is set; otherwise it returns the first
     * property key, not its value, that starts with "[Server:". With several such keys, which one
     * is found first follows the unspecified Hashtable order.
     */
    private static String getNameFromSystemPropertyOrNull() {
        String name;

        if ((name = System.getProperty("weblogic.Name")) != null) {
            return name;
        }

        Properties p = System.getProperties();
        Enumeration<?> keys = p.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (key.startsWith("[Server:")) {
                name = key;
                break;
            }
        }
        return name;
    }

    /**
     * Walks every class from JavaAgent.getAllLoadedClasses and stops at the first one whose name
     * matches either of two fixed names; if that lookup yields null, the scan does not continue to
     * other classes.
     */
    private static String getNameFromLoadedClassOrNull() {
        Class<?>[] loadedClasses = JavaAgent.getAllLoadedClasses();
        for (Class<?> loadedClass : loadedClasses) {
            if ("jeus.server.Bootstrapper".equals(loadedClass.getName())) {
                return getServerNameOfJeus(loadedClass);
            } else if ("com.ibm.websphere.runtime.ServerName".equals(loadedClass.getName())) {
                return getServerNameOfWebsphere(loadedClass);
            }
        }
        return null;
    }

    @Deprecated
    private static String getContainerNameOfJeus(Class<?> loadedClass) {
        try {
            Field partialContainerName = ClassUtility.getDeclaredFieldOrNull(loadedClass, "partialContainerName");
            if (partialContainerName == null) {
                return null;
            }
            return (String) partialContainerName.get(null);
        } catch (Exception exception) {
            Logger.debug("I001", exception);
        }
        return null;
    }

    private static String getServerNameOfWebsphere(Class<?> loadedClass) {
        try {
            Method getDisplayNameMethod = ClassUtility.getDeclaredMethodOrNull(loadedClass, "getDisplayName");
            if (getDisplayNameMethod == null) {
                return null;
            }
            return (String) getDisplayNameMethod.invoke(null);
        } catch (Exception exception) {
            Logger.debug("I001", exception);
        }
        return null;
    }

    private static String getServerNameOfJeus(Class<?> loadedClass) {
        try {
            // SERVER_NAME is read as a static field, so get passes null as the receiver; a
            // non-String value makes the cast throw, and the catch turns that into null.
            Field serverNameField = ClassUtility.getDeclaredFieldOrNull(loadedClass, "SERVER_NAME");
            if (serverNameField == null) {
                return null;
            }
            return (String) serverNameField.get(null);
        } catch (Exception exception) {
            Logger.debug("I001", exception);
        }
        return null;
    }
}
