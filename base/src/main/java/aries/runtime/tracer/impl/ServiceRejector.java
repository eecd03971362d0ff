package aries.runtime.tracer.impl;

import aries.runtime.tracer.ServiceContext;

/**
 * 서비스 요청을 거부할지 판단하고, 거부하면 그 응답까지 처리한다.
 */
@FunctionalInterface
public interface ServiceRejector {

    /**
     * @return 거부했으면 true
     */
    boolean reject(ServiceContext serviceContext) throws Exception;
}
