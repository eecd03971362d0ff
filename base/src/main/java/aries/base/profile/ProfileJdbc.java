/*
 * Static facade that forwards open and close events to a shared IProfileOpenClose hook.
 */
package aries.base.profile;

import aries.base.Parameter;

public class ProfileJdbc {

    private ProfileJdbc() {
    }

    private static IProfileOpenClose profile = new IProfileOpenClose() {
    };

    public static void set(IProfileOpenClose impl) {
        // Null does not keep the old hook here: it installs a fresh empty anonymous
        // implementation, so the field never holds null.
        if (impl == null) {
            profile = new IProfileOpenClose() {
            };
        } else {
            profile = impl;
        }
    }

    public static void open(int hash, String fullDescriptor, Parameter parameter) {
        profile.open(hash, fullDescriptor, parameter);
    }

    public static void close() {
        profile.close();
    }

}
