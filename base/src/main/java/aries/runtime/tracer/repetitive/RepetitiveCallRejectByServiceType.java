/*
 * Reject condition that passes only for contexts whose type equals HTTP_REQUEST (1).
 */
package aries.runtime.tracer.repetitive;

public class RepetitiveCallRejectByServiceType {

    private RepetitiveCallRejectByServiceType() {
    }

    public static final RepetitiveCallRejectCondition INSTANCE = serviceContext -> (serviceContext.getType() == RepetitiveCallServiceRejector.HTTP_REQUEST);
}
