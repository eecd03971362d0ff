/*
 * Reaches the Java module API through reflection and Instrumentation. Unless JavaVersion reports a
 * version below JAVA_V8, the constructor caches Class.getModule, this class's module and
 * Instrumentation.redefineModule; otherwise those fields stay null. The instance methods use the
 * cached Methods. One makes a given module read the agent's module; the other opens one class's
 * package to another class's module. The static helper java() opens java.base's
 * jdk.internal.loader and java.lang packages to a loader's unnamed module. Two more static helpers
 * get the platform class loader and build the agent's code-source URLs.
 */
package aries.base;

import aries.base.log.Logger;
import aries.base.util.ClassUtility;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Java9 {

    private static final String JDK_INTERNAL_LOADER = "jdk.internal.loader";
    private static final String JAVA_LANG = "java.lang";
    /**
     * Created eagerly, so an IllegalStateException from the constructor surfaces as
     * ExceptionInInitializerError on first use of this class.
     */
    private static final Java9 instance = new Java9();

    private Version baseModuleVersion;
    private Method getModuleMethod;
    private Object ariesModule;
    private Method redefineModuleMethod;

    private Java9() {
        if (JavaVersion.isLessThan(ClassFileVersion.JAVA_V8)) {
            return;
        }
        try {
            baseModuleVersion = AgentVersion.getInstance();
            getModuleMethod = Class.class.getMethod("getModule");
            // The module this agent class was loaded into; grantAccessToInternal adds it as a read
            // edge.
            ariesModule = getModuleMethod.invoke(Java9.class);
            Class<?> moduleClass = Class.forName("java.lang.Module");
            // Matches redefineModule(Module, extraReads, extraExports, extraOpens, extraUses,
            // extraProvides); each call below fills those six slots in this order.
            redefineModuleMethod = Instrumentation.class.getMethod("redefineModule", moduleClass,
                    Set.class, Map.class, Map.class, Set.class, Map.class);
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Same effect as grantAccessTo but without the null check and with narrower checked
     * exceptions.
     */
    public static void grantAccessToAgent(Instrumentation instrumentation, Object module) throws InvocationTargetException, IllegalAccessException {
        instance.grantAccessToInternal(instrumentation, module);
    }

    /**
     * Any failure, such as a loader class lacking a public getUnnamedModule method, is logged and
     * swallowed rather than thrown.
     */
    public static void java(Object classLoader, Instrumentation instrumentation) {
        if (JavaVersion.isLessThan(ClassFileVersion.JAVA_V8) || classLoader == null) {
            return;
        }
        try {
            redefineModule(classLoader, instrumentation);
        } catch (Exception exception) {
            Logger.info("I001", exception);
        }
    }

    private static void redefineModule(Object classLoader, Instrumentation instrumentation) throws NoSuchMethodException,
            InvocationTargetException, IllegalAccessException {
        Class<?> objectClass = Object.class;
        Method getModuleMethod = Class.class.getDeclaredMethod("getModule");
        // Object.class belongs to java.base, so this is the module being redefined.
        Object baseModule = getModuleMethod.invoke(objectClass);

        // class of the given class loader
        @SuppressWarnings("unchecked")
        Class<? extends ClassLoader> bootLoaderClass = (Class<? extends ClassLoader>) classLoader.getClass();

        // get Method : bootLoader.getUnnamedModule
        Method getUnnamedModule = bootLoaderClass.getMethod("getUnnamedModule");

        // get Module : bootLoader.getUnnamedModule
        Object bootUnnamedModule = getUnnamedModule.invoke(classLoader);
        Set<Object> bootUnnamedModuleSet = new HashSet<Object>();
        bootUnnamedModuleSet.add(bootUnnamedModule);

        // define target extraExports / extraOpens map
        Map<String, Set<Object>> extraOpensAndExports = new HashMap<String, Set<Object>>();

        // define target package name
        extraOpensAndExports.put(JDK_INTERNAL_LOADER, bootUnnamedModuleSet);
        // One set serves both packages, and the same map goes in as extraExports and extraOpens,
        // so both packages are exported and opened to the loader's unnamed module.
        extraOpensAndExports.put(JAVA_LANG, bootUnnamedModuleSet);

        // get redefineModule method
        Class<?> instrumentationClass = Instrumentation.class;
        // baseModule.getClass() supplies java.lang.Module as the first parameter type without
        // naming it at compile time.
        Method redefineModule = instrumentationClass.getDeclaredMethod("redefineModule", baseModule.getClass(), Set.class, Map.class, Map.class, Set.class, Map.class);

        // redefine the java.base module
        redefineModule.invoke(instrumentation, baseModule, Collections.emptySet(), extraOpensAndExports, extraOpensAndExports, Collections.emptySet(), Collections.emptyMap());
    }

    /**
     * Returns null below JAVA_V8 or when reflection fails. A null Method from the lookup ends in a
     * NullPointerException caught below, so that case also yields null.
     */
    static ClassLoader getPlatformClassLoaderOrNull() {
        if (JavaVersion.isLessThan(ClassFileVersion.JAVA_V8)) {
            return null;
        }
        try {
            Method getPlatformClassLoader = ClassUtility.getDeclaredMethodOrNull(ClassLoader.class, "getPlatformClassLoader");
            // getPlatformClassLoader is static, so the receiver is null.
            return (ClassLoader) getPlatformClassLoader.invoke((Object) null);
        } catch (Exception exception) {
            Logger.info("I001", exception);
            return null;
        }
    }

    static URL[] getCodeSource() {
        // The second entry may be null when its URL is malformed; callers get a two-element array
        // either way.
        return new URL[] { ClassUtility.getLocation(JavaAgent.class), getURLOrNull(".custom-") };
    }

    private static URL getURLOrNull(String name) {
        try {
            // The jar name is LIB_PREFIX + ".custom-" + the version getLastVersion picks for the
            // specification version. Only MalformedURLException is caught; any other exception
            // propagates.
            String lastVersion = BootstrapLoader.getLastVersion(ProductConstants.LIB_PREFIX + name,
                    AgentVersion.getInstance().getSpecificationVersion());
            return BootstrapLoader.getJarFileInAgent(ProductConstants.LIB_PREFIX + name + lastVersion).toURI().toURL();
        } catch (MalformedURLException exception) {
            Logger.info("I001", exception.getMessage());
            return null;
        }
    }

    /**
     * Adds a read edge from the given module to the agent's module; despite its name the set holds
     * ariesModule, and both maps stay empty so nothing is exported or opened.
     */
    private void grantAccessToInternal(Instrumentation instrumentation, Object module) throws InvocationTargetException, IllegalAccessException {
        // no extra exports / opens
        Map<String, Set<Object>> extraOpensAndExports = new HashMap<String, Set<Object>>();
        Set<Object> bootUnnamedModuleSet = new HashSet<Object>();
        bootUnnamedModuleSet.add(ariesModule);

        // let the given module read the aries module
        redefineModuleMethod.invoke(instrumentation, module, bootUnnamedModuleSet, extraOpensAndExports, extraOpensAndExports,
                Collections.emptySet(), Collections.emptyMap());
    }

    /**
     * Both names resolve through Class.forName; if either class is missing the failure is logged
     * and no module changes. A class with no Package leaves extraOpens empty, so redefineModule is
     * still invoked but adds nothing.
     */
    private void grantAccessInternal(Instrumentation instrumentation, String fromClassName, String toClassName) throws InvocationTargetException, IllegalAccessException {
        Class<?> fromClass;
        try {
            fromClass = Class.forName(fromClassName);
        } catch (ClassNotFoundException cnfe) {
            Logger.info(cnfe);
            return;
        }
        Class<?> toClass;
        try {
            toClass = Class.forName(toClassName);
        } catch (ClassNotFoundException cnfe) {
            Logger.info(cnfe);
            return;
        }

        // open the package of toClass to the module of fromClass
        Map<String, Set<?>> extraOpens = new HashMap<String, Set<?>>();
        Package pkg = toClass.getPackage();
        if (pkg != null) {
            Set<Object> bootUnnamedModuleSet = new HashSet<Object>();
            bootUnnamedModuleSet.add(getModuleMethod.invoke(fromClass));
            extraOpens.put(pkg.getName(), bootUnnamedModuleSet);
        }
        // Redefines toClass's module, opening its package to fromClass's module; exports and reads
        // are untouched.
        redefineModuleMethod.invoke(instrumentation, getModuleMethod.invoke(toClass), Collections.emptySet(),
                Collections.emptyMap(), extraOpens, Collections.emptySet(), Collections.emptyMap());
    }

    public static Object getModule(Class<?> clazz) {
        return checkNotNull(instance).getModuleInternal(clazz);
    }

    public static void grantAccessTo(Instrumentation instrumentation, Object module) throws Exception {
        checkNotNull(instance).grantAccessToInternal(instrumentation, module);
    }

    public static void grantAccess(Instrumentation instrumentation, String fromClassName, String toClassName) throws InvocationTargetException, IllegalAccessException {
        checkNotNull(instance).grantAccessInternal(instrumentation, fromClassName, toClassName);
    }

    private Object getModuleInternal(Class<?> clazz) {
        try {
            // Reflection failures are logged and give null. A null module from invoke becomes a
            // NullPointerException here, which is not caught.
            return checkNotNull(getModuleMethod.invoke(clazz));
        } catch (IllegalAccessException | InvocationTargetException exception) {
            Logger.info(exception);
            return null;
        }
    }

    /**
     * Throws a NullPointerException without a message, so the stack trace is the only clue to
     * which reference was null.
     */
    private static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
