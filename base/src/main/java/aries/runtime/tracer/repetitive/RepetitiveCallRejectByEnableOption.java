/*
 * Reject condition that mirrors the enable_repetitive_call_observation setting. When that setting
 * is false, the merged check fails and no service is rejected.
 */
package aries.runtime.tracer.repetitive;

import aries.base.config.ConfigCache;
import aries.runtime.tracer.ServiceContext;

public class RepetitiveCallRejectByEnableOption {
    private RepetitiveCallRejectByEnableOption() {

    }

    public static final RepetitiveCallRejectCondition INSTANCE = new RepetitiveCallRejectCondition() {
        @Override
        public boolean isReject(ServiceContext serviceContext) {
            return ConfigCache.getBoolean("enable_repetitive_call_observation");
        }
    };
}
