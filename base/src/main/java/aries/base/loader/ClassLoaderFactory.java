package aries.base.loader;

import aries.base.AgentClassLoader;
import aries.base.AgentVersion;
import aries.base.BootstrapLoader;
import aries.base.ProductConstants;
import aries.base.util.BaseConfigureUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Creates the class loaders of the agent's module jars in the agent directory: one for the control module, one for
 * the runtime module, and, for each extension jar, one per application class loader, with that loader as parent
 * (so the extension links against the application's classes) and the runtime module's classes behind it.
 */
public class ClassLoaderFactory {

    private static final String CONTROL = ProductConstants.LIB_PREFIX + ".impl";
    private static final String RUNTIME = ProductConstants.LIB_PREFIX + ".rt";
    private static final String REACTIVE = ProductConstants.LIB_PREFIX + ".reactive";
    private static final String BATCH = ProductConstants.LIB_PREFIX + ".batch";
    private static final String LETTUCE = ProductConstants.LIB_PREFIX + ".lettuce";
    private static final String OPEN_TELEMETRY = ProductConstants.LIB_PREFIX + ".opentelemetry";
    private static final String SERVLET = ProductConstants.LIB_PREFIX + ".servlet";
    private static final String SPRING_BOOT3 = ProductConstants.LIB_PREFIX + ".springboot3";

    private static ClassLoader control;
    private static volatile ClassLoader runtime;

    /** extension jar -> (application class loader -> extension class loader) */
    private static final Map<String, Map<ClassLoader, WeakReference<ClassLoader>>> EXTENSIONS =
            new HashMap<String, Map<ClassLoader, WeakReference<ClassLoader>>>();

    private ClassLoaderFactory() {
    }

    public static synchronized ClassLoader getControl(ClassLoader parent) {
        if (control == null) {
            control = new AgentClassLoader(getJarPath(CONTROL), parent);
        }
        return control;
    }

    public static synchronized ClassLoader getRuntime(ClassLoader parent) {
        if (runtime == null) {
            runtime = new AgentClassLoader(getJarPath(RUNTIME), parent);
        }
        return runtime;
    }

    public static ClassLoader getReactiveClient(ClassLoader parent) {
        return getExtension(REACTIVE, parent);
    }

    public static ClassLoader getSpringBatch(ClassLoader parent) {
        return getExtension(BATCH, parent);
    }

    public static ClassLoader getLettuce(ClassLoader parent) {
        return getExtension(LETTUCE, parent);
    }

    public static ClassLoader getOpenTelemetry(ClassLoader parent) {
        return getExtension(OPEN_TELEMETRY, parent);
    }

    public static ClassLoader getAsyncServlet(ClassLoader parent) {
        return getExtension(SERVLET, parent);
    }

    public static ClassLoader getSpringBoot3(ClassLoader parent) {
        return getExtension(SPRING_BOOT3, parent);
    }

    private static synchronized ClassLoader getExtension(String jar, ClassLoader parent) {
        Map<ClassLoader, WeakReference<ClassLoader>> loaders = EXTENSIONS.get(jar);
        if (loaders == null) {
            loaders = new WeakHashMap<ClassLoader, WeakReference<ClassLoader>>();
            EXTENSIONS.put(jar, loaders);
        }
        WeakReference<ClassLoader> reference = loaders.get(parent);
        ClassLoader loader = reference == null ? null : reference.get();
        if (loader == null) {
            loader = new ExtensionClassLoader(getJarPath(jar), parent);
            loaders.put(parent, new WeakReference<ClassLoader>(loader));
        }
        return loader;
    }

    /**
     * @return [agent directory]/[jar]-[newest version found there, else the agent's version].jar
     */
    private static String getJarPath(String jar) {
        String version = BootstrapLoader.getLastVersion(jar + "-", AgentVersion.getInstance().getImplementationVersion());
        return BaseConfigureUtils.getAgentPath() + jar + "-" + version + ".jar";
    }

    /**
     * Looks in the parent first, then in its jar, then in the runtime module.
     */
    private static class ExtensionClassLoader extends AgentClassLoader {
        ExtensionClassLoader(String classPath, ClassLoader parent) {
            super(classPath, parent);
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return super.findClass(name);
            } catch (ClassNotFoundException e) {
                ClassLoader runtimeLoader = runtime;
                if (runtimeLoader == null) {
                    throw e;
                }
                return runtimeLoader.loadClass(name);
            }
        }
    }
}
