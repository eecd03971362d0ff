/*
 * Reject condition that runs RepetitiveCallObserver's observe() on every evaluation. It passes
 * only when the observation result is 5 or 4.
 */
package aries.runtime.tracer.repetitive;

import aries.runtime.tracer.service.repetitiveinvocation.RepetitiveCallObserver;

public class RepetitiveCallRejectByObserver {

    private RepetitiveCallRejectByObserver() {
    }

    public static final RepetitiveCallRejectCondition INSTANCE = serviceContext -> isRejectCondition(RepetitiveCallObserver.getInstance().observe());

    private static boolean isRejectCondition(byte observationResult) {
        return ((observationResult == 5)
                || (observationResult == 4));
    }
}
