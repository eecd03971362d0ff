package aries.util;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;

import java.util.Enumeration;
import java.util.Properties;

/**
 * System property helper class.
 * 
 */
public class SystemProperty {

    public static final String LINE_SEPARATOR = getProperty("line.separator");
    public static final String PATH_SEPARATOR = getProperty("path.separator");
    public static final String SUN_BOOT_CLASS_PATH = getProperty("sun.boot.class.path");
    public static final String JAVA_CLASS_PATH = getProperty("java.class.path");
    public static final String JAVA_VERSION = getProperty("java.version");
    public static final String JAVA_HOME = getProperty("java.home");
    public static final String JAVA_VM_NAME = getProperty("java.vm.name");
    public static final String JAVA_VM_VERSION = getProperty("java.vm.version");
    public static final String JAVA_VENDOR = getProperty("java.vendor");
    public static final String JAVA_VM_VENDOR = getProperty("java.vm.vendor");
    public static final String JVM = getProperty("jvm");
    public static final String OS_ARCH = getProperty("os.arch");
    public static final String OS_NAME = getProperty("os.name");
    public static final String OS_VERSION = getProperty("os.version");
    public static final String USER_HOME = getProperty("user.home");
    public static final String USER_TIMEZONE = getProperty("user.timezone");
    public static final String FILE_ENCODING = getProperty("file.encoding");
    public static final String USER_DIR = getProperty("user.dir");
    public static final boolean WINDOWS_OS = getProperty("os.name", "unix").contains("Window");
    public static final boolean IBM_VM = JAVA_VENDOR.toUpperCase().startsWith("IBM");

    private SystemProperty() {
    }

    /**
     * get system property by key name. if the key name is not existed, return
     * empty string.
     *
     * @param key
     *            property key
     * @return value
     */
    public static String getProperty(String key) {
        return getProperty(key, "");
    }

    /**
     * get system property by key name. if the key name is not existed, return
     * default value.
     *
     * @param key
     *            property key
     * @param def
     *            default value
     * @return property value
     */
    public static String getProperty(String key, String def) {
        try {
            return System.getProperty(key, def);
        } catch (RuntimeException exception) {
            return def;
        }
    }

    /**
     * get system property by key name. if the key name is not existed, return
     * default value.
     *
     * @param key
     *            property key
     * @param defaultValue
     *            default value
     * @return property value
     */
    public static boolean getProperty(String key, boolean defaultValue) {
        try {
            return Boolean.parseBoolean(getProperty(key, String.valueOf(defaultValue)));
        } catch (RuntimeException exception) {
            return defaultValue;
        }
    }

    /**
     * set key value into system properties.
     *
     * @param key
     *            the key
     * @param value
     *            value associated with key
     */
    public static void setProperty(String key, String value) {
        System.setProperty(key, value);
    }

    /**
     * set the system properties into ConfigCache global settings with no-log.
     */
    public static void setSystemProperties() {
        setSystemProperties(false);
    }

    /**
     * set the system properties into ConfigCache global settings.
     *
     * @param logging
     *            log switch
     */
    public static void setSystemProperties(boolean logging){
        Properties properties = System.getProperties();
        Enumeration<?> enumeration = properties.propertyNames();
        if (logging) {
            Logger.info("I001", "Agent settings set in system properties");
        }
        while (enumeration.hasMoreElements()) {
            String name = (String) enumeration.nextElement();
            String element = name.toLowerCase();
            if (element.startsWith("aries.") && !excludeKeys(element)) {
                String key = element.substring(6).replace('.', '_');
                String value = properties.getProperty(name);
                ConfigCache.setConfigProperties(key, value, logging);
            }
        }
    }

    /**
     * ignore some keys
     *
     * @param key property key
     * @return <tt>true</tt> if the key is excluded, otherwise <tt>false</tt>
     */
    private static boolean excludeKeys(String key) {
        return key.contains(".agent.base")
                || key.contains(".agent.implements");
    }
}
