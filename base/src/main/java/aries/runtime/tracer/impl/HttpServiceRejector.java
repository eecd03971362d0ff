package aries.runtime.tracer.impl;

import aries.runtime.tracer.ServiceContext;
import aries.runtime.tracer.service.HttpServiceTrace;

public class HttpServiceRejector {
    public static final ServiceRejector INSTANCE = (ServiceContext context) -> HttpServiceTrace.getInstance().reject(context);

    private HttpServiceRejector() {
    }
}
