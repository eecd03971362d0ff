/*
 * Builds ThreadFactory instances whose threads carry a fixed prefix, a hyphen and the given name,
 * take the given priority (normal by default) and run as daemons, so they never keep the JVM from
 * exiting.
 */
package aries.base.util;

import java.util.concurrent.ThreadFactory;

/**
 * Utility class for creating common thread factories.
 */
public class AgentThreadFactory {

    private AgentThreadFactory() {
    }

    public static ThreadFactory createFactory(String name)
    {
        return createFactory(name, Thread.NORM_PRIORITY);
    }

    public static ThreadFactory createFactory(String name, int priority)
    {
        return runnable -> {
            Thread thread = new Thread(runnable);
            thread.setPriority(priority);
            thread.setName(String.format("%s-%s", "Jennifer", name));
            thread.setDaemon(true);
            return thread;
        };
    }
}
