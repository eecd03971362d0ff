/*
 * Static facade that forwards async-service profiling hooks to one swappable IAsyncService. A
 * no-op default keeps the field non-null. start runs only while the config switch is on, and end
 * always forwards.
 */
package aries.base.profile;

import aries.base.StrictAssociateBaseConfigValue;

public class AsyncService {

    private static IAsyncService profile = new IAsyncService() {};

    private AsyncService() {}

    public static void set(IAsyncService impl) {
        // Passing null installs a fresh no-op implementation instead of keeping the previous one.
        profile = impl == null ? new IAsyncService() {} : impl;
    }

    public static Object start(int hash, String fullDescriptor, Object object) {
        if (StrictAssociateBaseConfigValue.enable()) {
            return profile.start(hash, fullDescriptor, object);
        } else {
            return null;
        }
    }

    public static void end(Object stat, Throwable throwable) {
        profile.end(stat, throwable);
    }
}
