package aries.runtime.tracer.repetitive;

import aries.runtime.tracer.ServiceContext;

/**
 * One test in the chain built by RepetitiveCallServiceRejector. True means this condition allows
 * rejection.
 */
public interface RepetitiveCallRejectCondition {

    /**
     * @param serviceContext ServiceContext
     * @return If this condition is satisfied, return true.
     */
    boolean isReject(ServiceContext serviceContext);

}
