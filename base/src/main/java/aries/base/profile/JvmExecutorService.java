/*
 * Static facade that routes executor events to a replaceable IJvmExecutorService, and acts only
 * while StrictAssociateBaseConfigValue.enable() is true.
 */
package aries.base.profile;

import aries.base.StrictAssociateBaseConfigValue;

public class JvmExecutorService {

    private static IJvmExecutorService profile = new IJvmExecutorService() {};

    private JvmExecutorService() {}

    public static void set(IJvmExecutorService impl) {
        // Null is ignored and the current implementation kept, unlike AsyncService.set, which
        // resets to a no-op.
        if (impl != null) {
            profile = impl;
        }
    }

    public static void execute(int hash, String fullDescriptor, Object runner) {
        if (StrictAssociateBaseConfigValue.enable()) {
            profile.execute(hash, fullDescriptor, runner);
        }
    }

    public static Runnable wrap(Runnable runner) {
        if (StrictAssociateBaseConfigValue.enable()) {
            return profile.wrap(runner);
        } else {
            return runner;
        }
    }

    public static void submit(Object runner) {
        if (StrictAssociateBaseConfigValue.enable()) {
            profile.submit(runner);
        }
    }
}
