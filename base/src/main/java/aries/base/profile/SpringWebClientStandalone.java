/*
 * Same gating as SpringWebClient and the same ISpringWebClient interface, but with a separate
 * delegate field, so each class's set affects only its own hooks. before and start need
 * StrictAssociateBaseConfigValue.enable(), start returns null when the flag is off, and end always
 * forwards.
 */
package aries.base.profile;

import aries.base.Parameter;
import aries.base.StrictAssociateBaseConfigValue;

/**
 * Profile for Spring Web Client Standalone.<br/>
 *
 */
public class SpringWebClientStandalone {

    private static ISpringWebClient profile = new ISpringWebClient() {

    };

    private SpringWebClientStandalone() {

    }

    /**
     * A null impl installs a fresh default delegate.
     */
    public static void set(ISpringWebClient impl) {
        if (impl == null) {
            profile = new ISpringWebClient() {

            };
        } else {
            profile = impl;
        }
    }

    public static void before(int hash, String fullDescriptor, Parameter parameter) {
        if (StrictAssociateBaseConfigValue.enable()) {
            profile.before(hash, fullDescriptor, parameter);
        }
    }

    public static Object start(int hash, String fullDescriptor, Parameter parameter) {
        if (StrictAssociateBaseConfigValue.enable()) {
            return profile.start(hash, fullDescriptor, parameter);
        }
        return null;
    }

    public static void end(Object stat, Throwable throwable) {
        // Forwards even when the enable flag is off.
        profile.end(stat, throwable);
    }

}
