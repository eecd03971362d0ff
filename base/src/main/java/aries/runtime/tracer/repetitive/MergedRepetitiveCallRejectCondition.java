/*
 * Combines reject conditions with logical AND, so a service is rejected only when every given
 * condition reports true.
 */
package aries.runtime.tracer.repetitive;

import aries.runtime.tracer.ServiceContext;

public class MergedRepetitiveCallRejectCondition {

    private MergedRepetitiveCallRejectCondition() {
    }

    /**
     * @return If all conditions are satisfied, return true.
     */
    public static boolean isReject(ServiceContext serviceContext, RepetitiveCallRejectCondition... conditions) {
        // Stops at the first false result, so later conditions are not evaluated. With no
        // conditions at all, the method returns true.
        for (RepetitiveCallRejectCondition condition : conditions) {
            if (!condition.isReject(serviceContext)) {
                return false;
            }
        }
        return true;
    }

}
