/*
 * Exposes one shared ManagedScheduler backed by a one-thread scheduled pool, whose daemon thread
 * has a fixed name and runs at priority 10.
 */
package aries.runtime;

import aries.util.ManagedScheduler;

import java.util.concurrent.Executors;

public class RuntimeModuleScheduler {
    // Shared scheduler for the runtime module
    public static final ManagedScheduler INSTANCE = new ManagedScheduler(Executors.newScheduledThreadPool(
            1,
            RuntimeModuleThreadFactory.createFactory("Jennifer-RuntimeModuleScheduler", 10))
    );

    private RuntimeModuleScheduler() {
    }
}
