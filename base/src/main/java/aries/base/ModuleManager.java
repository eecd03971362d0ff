package aries.base;

import aries.base.loader.ClassLoaderFactory;
import aries.base.log.Logger;
import aries.base.util.AgentThreadFactory;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the two modules of the agent (control and runtime) and the transformer that the control module installs.
 * The runtime module starts once, when the first service class is patched.
 */
public class ModuleManager {

    /** stands for a module that is not loaded */
    static final IModuleMain DUMMY = new IModuleMain() {
    };

    private static volatile IModuleMain controlModule = DUMMY;
    private static volatile IModuleMain runtimeModule = DUMMY;
    private static volatile IRealTransformer realTransformer;

    private static final AtomicBoolean runtimeModuleStarted = new AtomicBoolean(false);
    private static volatile ClassLoader applicationClassLoader;
    private static ClassLoader classLoader;

    private ModuleManager() {
    }

    static byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, byte[] classfileBuffer) {
        IRealTransformer transformer = realTransformer;
        return transformer == null ? null : transformer.transform(loader, className, classBeingRedefined, classfileBuffer);
    }

    public static void setRealTransformer(IRealTransformer transformer) {
        realTransformer = transformer;
    }

    public static void setControlModule(IModuleMain module) {
        controlModule = module;
    }

    public static IModuleMain getControlModule() {
        return controlModule;
    }

    public static void setRuntimeModule(IModuleMain module) {
        runtimeModule = module;
    }

    public static IModuleMain getRuntimeModule() {
        return runtimeModule;
    }

    public static boolean isRuntimeModuleLoaded() {
        return runtimeModule != null && runtimeModule != DUMMY;
    }

    /**
     * Start the runtime module (once), loaded for the given application class loader. It starts on its own thread,
     * because the callers are in the middle of transforming a class.
     */
    public static void startRuntimeModule(ClassLoader loader) {
        if (!runtimeModuleStarted.compareAndSet(false, true)) {
            return;
        }
        // a service class of the bootstrap class loader
        applicationClassLoader = loader == null ? ClassLoader.getSystemClassLoader() : loader;
        if (JavaVersion.isGreaterThan(ClassFileVersion.JAVA_V8)) {
            Java9.java(ClassLoaderFactory.getRuntime(applicationClassLoader), JavaAgent.getInstrumentation());
        }
        AgentThreadFactory.createFactory("RuntimeModuleLoader")
                .newThread(new RuntimeModuleRunnable(DUMMY, applicationClassLoader)).start();
    }

    /**
     * Re-read the configuration file if it changed, then let both modules apply it.
     */
    public static void trigger() {
        Configure.getInstance().trigger();
        for (IModuleMain module : modules()) {
            module.trigger();
        }
    }

    public static void apply() {
        for (IModuleMain module : modules()) {
            module.apply();
        }
    }

    public static void redefine(IModuleMain module, int pointCutInfo, String key) {
        if (module != null) {
            module.redefine(pointCutInfo, key);
        }
    }

    public static void stopAll() {
        for (IModuleMain module : modules()) {
            module.stop();
        }
        Logger.info(MessageId.I001, "Agent modules are stopped.");
        runtimeModule = DUMMY;
        controlModule = DUMMY;
        realTransformer = null;
    }

    private static List<IModuleMain> modules() {
        List<IModuleMain> modules = new ArrayList<IModuleMain>(2);
        if (controlModule != null) {
            modules.add(controlModule);
        }
        if (runtimeModule != null) {
            modules.add(runtimeModule);
        }
        return modules;
    }

    /**
     * @return the class loader of user classes (adapters): jennifer.jar and jennifer.custom-[version].jar, on the
     * class loader the runtime module was started for
     */
    public static synchronized ClassLoader getClassLoader() {
        if (classLoader == null) {
            List<URL> urls = new ArrayList<URL>();
            if (JavaVersion.isGreaterThan(ClassFileVersion.JAVA_V8)) {
                for (URL url : Java9.getCodeSource()) {
                    if (url != null) {
                        urls.add(url);
                    }
                }
            }
            classLoader = new URLClassLoader(urls.toArray(new URL[0]), applicationClassLoader);
        }
        return classLoader;
    }
}
