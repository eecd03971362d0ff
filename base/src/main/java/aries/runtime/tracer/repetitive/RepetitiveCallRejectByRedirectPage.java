/*
 * Reject condition that passes unless the current service name equals the configured
 * repetitive_call_reject_redirect_url. This keeps a request for the redirect target itself from
 * being rejected again.
 */
package aries.runtime.tracer.repetitive;

import aries.base.config.ConfigCache;
import aries.runtime.tracer.ActiveObject;

public class RepetitiveCallRejectByRedirectPage {

    private RepetitiveCallRejectByRedirectPage() {
    }

    public static final RepetitiveCallRejectCondition INSTANCE = serviceContext -> {
        ActiveObject activeObject = serviceContext.getActiveObject();
        // A missing active object or service name counts as passing, so such services are not
        // spared by this check.
        if ((activeObject == null) || (activeObject.serviceName == null)) {
            return true;
        }

        return !activeObject.serviceName.equals(ConfigCache.getValue("repetitive_call_reject_redirect_url"));
    };
}
