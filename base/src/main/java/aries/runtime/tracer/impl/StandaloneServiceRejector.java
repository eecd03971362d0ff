/*
 * Exposes one shared ServiceRejector that passes each ServiceContext to StandaloneServiceTrace's
 * reject; the class itself cannot be instantiated.
 */
package aries.runtime.tracer.impl;

import aries.runtime.tracer.ServiceContext;
import aries.runtime.tracer.service.StandaloneServiceTrace;

public class StandaloneServiceRejector {
    public static final ServiceRejector INSTANCE = (ServiceContext context) -> StandaloneServiceTrace.getInstance().reject(context);

    private StandaloneServiceRejector() {
    }
}
