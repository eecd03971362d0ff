/*
 * Builds ThreadFactory instances that give every thread they create the same fixed name and
 * priority and mark it daemon, optionally clearing its context class loader.
 */
package aries.runtime;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;

import java.util.concurrent.ThreadFactory;

public class RuntimeModuleThreadFactory {

    public static ClassLoader CONTEXT_CLASS_LOADER;

    private RuntimeModuleThreadFactory() {
    }

    public static ThreadFactory createFactory(final String name, final int priority) {
        return runnable -> {
            Thread thread = new Thread(runnable);
            thread.setPriority(priority);
            thread.setName(name);
            thread.setDaemon(true);

            // The flag is read again for each created thread. When it is off, the creating
            // thread's inherited loader is saved in CONTEXT_CLASS_LOADER, overwritten on each such
            // thread, and the new thread's loader is set to null.
            if (!ConfigCache.getBoolean("_use_context_class_loader_for_thread")) {
                try {
                    CONTEXT_CLASS_LOADER = thread.getContextClassLoader();
                    thread.setContextClassLoader(null);
                } catch (SecurityException e) {
                    Logger.debug("I001", e);
                }
            }
            return thread;
        };
    }
}
