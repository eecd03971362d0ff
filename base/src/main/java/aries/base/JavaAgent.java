package aries.base;

import aries.base.config.ConfigCache;
import aries.base.loader.ClassLoaderFactory;
import aries.base.log.Logger;
import aries.base.util.AgentThreadFactory;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The agent's start (Premain-Class of jennifer.jar): it loads the configuration, puts the modules on a class path,
 * registers the one {@code ClassFileTransformer} and starts the control module. It keeps the
 * {@code Instrumentation} and the global enable flag.
 */
public class JavaAgent {

    private static volatile Instrumentation instrumentation;
    private static volatile boolean enable = true;

    private JavaAgent() {
    }

    public static void premain(String options, Instrumentation inst) {
        instrumentation = inst;
        try {
            Configure.getInstance().loadConfig();
            if (!enable()) {
                Logger.info(MessageId.I001, "Agent is disabled (enable=false).");
                return;
            }
            ClassLoader controlLoader = ClassLoaderFactory.getControl(JavaAgent.class.getClassLoader());
            if (JavaVersion.isGreaterThan(ClassFileVersion.JAVA_V8)) {
                Java9.java(controlLoader, inst);
            }
            inst.addTransformer(new Transformer());
            startControlModule();
        } catch (Throwable throwable) {
            // the application starts anyway
            Logger.info(MessageId.I001, throwable);
        }
    }

    /**
     * Start the control module and wait for it at most _timeout_module_loading seconds.
     */
    private static void startControlModule() {
        ExecutorService executor = Executors.newSingleThreadExecutor(AgentThreadFactory.createFactory("ModuleLoader"));
        try {
            Future<Boolean> loaded = executor.submit(new ControlModuleCallable(ModuleManager.DUMMY,
                    JavaAgent.class.getClassLoader()));
            if (!loaded.get(ConfigCache.getInt("_timeout_module_loading"), TimeUnit.SECONDS)) {
                Logger.info(MessageId.I001, "Control module is not loaded.");
            }
        } catch (Exception e) {
            Logger.info(MessageId.I001, e);
        } finally {
            executor.shutdown();
        }
    }

    static Instrumentation getInstrumentation() {
        return instrumentation;
    }

    public static boolean enable() {
        return enable;
    }

    public static void setEnable(boolean value) {
        enable = value;
    }

    public static Class<?>[] getAllLoadedClasses() {
        Instrumentation inst = instrumentation;
        return inst == null ? new Class<?>[0] : inst.getAllLoadedClasses();
    }

    /**
     * @return the loaded class of that name (the first one found), or null
     */
    public static Class<?> findClass(String className) {
        for (Class<?> clazz : getAllLoadedClasses()) {
            if (clazz.getName().equals(className)) {
                return clazz;
            }
        }
        return null;
    }

    public static boolean isRedefineClassesSupported() {
        Instrumentation inst = instrumentation;
        return inst != null && inst.isRedefineClassesSupported();
    }

    public static boolean redefineClasses(Class<?> clazz, byte[] classfileBuffer) {
        return redefineClasses(new ClassDefinition[] { new ClassDefinition(clazz, classfileBuffer) });
    }

    public static boolean redefineClasses(ClassDefinition[] definitions) {
        return redefineClasses(definitions, true);
    }

    /**
     * @param logFailure whether a failure goes to the log (not when the caller retries one by one)
     * @return true if the classes were redefined
     */
    public static boolean redefineClasses(ClassDefinition[] definitions, boolean logFailure) {
        Instrumentation inst = instrumentation;
        if (inst == null || !inst.isRedefineClassesSupported()) {
            return false;
        }
        try {
            inst.redefineClasses(definitions);
            return true;
        } catch (Throwable throwable) {
            if (logFailure) {
                Logger.info(MessageId.I001, throwable);
            }
            return false;
        }
    }

    /**
     * Hands each class to the transformer that the control module installed.
     */
    private static class Transformer implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                ProtectionDomain protectionDomain, byte[] classfileBuffer) {
            if (!enable) {
                return null;
            }
            return ModuleManager.transform(loader, className, classBeingRedefined, classfileBuffer);
        }
    }
}
