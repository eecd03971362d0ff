/*
 * Decides whether to reject a service call flagged as repetitive, and carries out the rejection.
 * The call is rejected only if all five reject conditions pass. It then writes a message or sends
 * a redirect, depending on repetitive_call_reject_type.
 */
package aries.runtime.tracer.repetitive;

import aries.base.HttpServletResponse;
import aries.base.config.ConfigCache;
import aries.runtime.tracer.ServiceContext;
import aries.runtime.tracer.impl.ServiceRejector;

import java.io.IOException;
import java.io.PrintWriter;

public class RepetitiveCallServiceRejector {

    private RepetitiveCallServiceRejector() {

    }

    /**
     * Context type value that RepetitiveCallRejectByServiceType checks for.
     */
    static final int HTTP_REQUEST = 1;

    public static final ServiceRejector INSTANCE = new ServiceRejector() {
        @Override
        public boolean reject(ServiceContext serviceContext) throws Exception {
            // The && short-circuit leaves the response untouched unless every condition passes. A
            // true result means the service was rejected.
            return satisfyingRejectCondition(serviceContext) && sendMessageOrRedirect(serviceContext.getResponse());
        }

        private boolean sendMessageOrRedirect(HttpServletResponse response) throws IOException {
            // Type 1 writes the configured message when the response is non-null and not yet
            // committed. Type 2 redirects to the configured URL. Type 3 and any other value do not
            // reject.
            switch (ConfigCache.getByte("repetitive_call_reject_type")) {
                case 1:
                    if (response != null && !response.isCommitted()) {
                        PrintWriter out = response.getWriter();
                        out.println(ConfigCache.getValue("repetitive_call_reject_message"));
                        return true;
                    }
                    return true;
                case 2:
                    response.sendRedirect(ConfigCache.getValue("repetitive_call_reject_redirect_url"));
                    return true;
                case 3:
                    return false;
                default:
                    return false;
            }
        }
    };

    static boolean satisfyingRejectCondition(ServiceContext serviceContext) {
        // Conditions run in this order, so the observer's observe() is called only after the four
        // earlier conditions have all passed.
        return MergedRepetitiveCallRejectCondition.isReject(
                serviceContext,
                RepetitiveCallRejectByEnableOption.INSTANCE,
                RepetitiveCallRejectByCheckOnlyZeroWmonId.INSTANCE,
                RepetitiveCallRejectByServiceType.INSTANCE,
                RepetitiveCallRejectByRedirectPage.INSTANCE,
                RepetitiveCallRejectByObserver.INSTANCE
        );
    }

}
