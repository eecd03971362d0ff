/*
 * Job-level Spring Batch hooks. start reaches the replaceable ISpringBatchJob only while
 * StrictAssociateBaseConfigValue.enable() is true and returns null otherwise, while end always
 * forwards.
 */
package aries.base.profile;

import aries.base.Parameter;
import aries.base.StrictAssociateBaseConfigValue;

/**
 * Profile Spring Batch.
 *
 */
public class SpringBatchJob {

    private static ISpringBatchJob profile = new ISpringBatchJob() {

    };

    private SpringBatchJob() {

    }

    /**
     * A null impl installs a fresh default delegate rather than keeping the old one.
     */
    public static void set(ISpringBatchJob impl) {
        if (impl == null) {
            profile = new ISpringBatchJob() {

            };
        } else {
            profile = impl;
        }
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
