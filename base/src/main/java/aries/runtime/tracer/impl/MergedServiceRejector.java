package aries.runtime.tracer.impl;

import aries.runtime.tracer.ServiceContext;

public class MergedServiceRejector {

    private MergedServiceRejector() {
    }

    /**
     * 앞의 것부터 차례로 묻고, 하나라도 거부하면 나머지는 묻지 않는다.
     *
     * @return If any rejector rejected, return true.
     */
    public static boolean reject(ServiceContext serviceContext, ServiceRejector... rejectors) throws Exception {
        for (ServiceRejector rejector : rejectors) {
            if (rejector.reject(serviceContext)) {
                return true;
            }
        }
        return false;
    }
}
