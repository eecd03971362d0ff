/*
 * Reject condition that always passes while repetitive_call_check_only_transaction_without_wmonid
 * is off. While it is on, it passes only when the current wmon id reads as 0.
 */
package aries.runtime.tracer.repetitive;

import aries.base.config.ConfigCache;
import aries.runtime.tracer.ActiveObjectSafeAccessor;

public class RepetitiveCallRejectByCheckOnlyZeroWmonId {

    private RepetitiveCallRejectByCheckOnlyZeroWmonId() {
    }

    public static final RepetitiveCallRejectCondition INSTANCE = serviceContext -> {
        if (ConfigCache.getBoolean("repetitive_call_check_only_transaction_without_wmonid")) {
            return (ActiveObjectSafeAccessor.getWmonIdOrZero() == 0L);
        } else {
            return true;
        }
    };
}
