/*
 * Step-level Spring Batch hooks on a replaceable ISpringBatchStep. Only start checks
 * StrictAssociateBaseConfigValue.enable(), returning null when it is false; constructor and end
 * always forward.
 */
package aries.base.profile;

import aries.base.Parameter;
import aries.base.StrictAssociateBaseConfigValue;

/**
 * Profile Spring Batch.
 *
 */
public class SpringBatchStep {

    private static ISpringBatchStep profile = new ISpringBatchStep() {

    };

    private SpringBatchStep() {

    }

    public static void set(ISpringBatchStep impl) {
        // A null impl resets the field to a fresh default delegate.
        profile = (impl == null) ? new ISpringBatchStep() {

        } : impl;
    }

    public static void constructor(int hash, String fullDescriptor, Object object) {
        // Not gated, so construction is reported even while the enable flag is off.
        profile.constructor(hash, fullDescriptor, object);
    }

    public static Object start(int hash, String fullDescriptor, Parameter parameter) {
        if (StrictAssociateBaseConfigValue.enable()) {
            return profile.start(hash, fullDescriptor, parameter);
        }
        return null;
    }

    public static void end(Object stat, Throwable throwable) {
        profile.end(stat, throwable);
    }

}
