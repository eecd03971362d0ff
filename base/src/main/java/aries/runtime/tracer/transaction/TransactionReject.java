/*
 * Decides whether a traced transaction is rejected, either because a custom profile adapter says
 * so or because active-service limits (PLC) are exceeded. When it is, it marks the ActiveObject
 * with a rejected status and raises error type 1009 on it. reject(context) picks a path from
 * context.by. HTTP_REJECT goes to the request/response path, which can also write a rejection
 * message or redirect. REJECT goes to the descriptor/parameter path, which only marks and raises.
 * processPLC compares the current active count with Config.limit_number_of_active_service and
 * checks the low- and high-priority PLCObject groups, recording any matched group on the active
 * object.
 */
package aries.runtime.tracer.transaction;

import aries.base.AgentContext;
import aries.base.HttpServletRequest;
import aries.base.HttpServletResponse;
import aries.base.Parameter;
import aries.base.ParameterWrapper;
import aries.base.config.Config;
import aries.base.config.PLCObject;
import aries.base.log.Logger;
import aries.core.ActiveServiceStatusCodeDef;
import aries.runtime.StrictAssociateConfigValue;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectErrorRaiser;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.adapter.ProfileAdapter;
import aries.runtime.tracer.service.TransactionContext;
import aries.runtime.tracer.wrapper.ActiveObjectWrapper;
import aries.util.StringUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

public class TransactionReject {

    /**
     * Its size() is the current active-service count passed to processPLC.
     */
    private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();

    /**
     * These values are compared with Config.request_reject_type in rejectMessageByConfig; any
     * other value writes nothing.
     */
    private static final int REQUEST_REJECT_TYPE_MESSAGE = 0;
    private static final int REQUEST_REJECT_TYPE_SEND_REDIRECT = 1;

    private static final TransactionReject INSTANCE = new TransactionReject();

    public static TransactionReject getInstance() {
        return INSTANCE;
    }

    public boolean reject(TransactionContext context) {

        // While the agent is disconnected nothing is rejected, so neither the adapters nor PLC are
        // consulted.
        if (AgentContext.disConnected()) {
            return false;
        }

        if (TransactionResolver.By.HTTP_REJECT.equals(context.by)) {
            return reject(context.getRequest(), context.getResponse(), context.getActiveObject());
        } else if (TransactionResolver.By.REJECT.equals(context.by)) {
            return reject(context.getDescriptor(), context.getParameter(), context.getActiveObject());
        }
        // Any other By value, such as START or HTTP_END, is never a rejection.
        return false;
    }

    /**
     * Non-HTTP path: there is no response to write to, so status goes straight to REJECTED.
     */
    private boolean reject(String descriptor, Parameter parameter, ActiveObject activeObject) {
        if (activeObject == null) {
            return false;
        }

        String err = null;
        boolean isReject = false;

        try {
            // A parameter is wrapped only when present; a null parameter is passed as null.
            isReject = ProfileAdapter.getService().reject(descriptor,
                    parameter != null ? new ParameterWrapper(parameter) : null);
        } catch (Throwable adapterThrowable) {
            // An adapter failure is logged and counts as "not rejected", so PLC limits still
            // apply.
            Logger.info("B009", adapterThrowable, 10);
        }

        if (isReject) {
            err = "PLC REJECTED: CUSTOMIZED";
        } else if (StrictAssociateConfigValue.enablePLC()) {
            err = processPLC(activeObject, activeObjectMeter.size());
        }

        if(err != null) {
            activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.REJECTED;
            ActiveObjectErrorRaiser.raise(activeObject, (short) 1009, err, true);
            return true;
        }

        return false;
    }

    /**
     * HTTP path: like the descriptor path, but the client also receives a rejection response
     * before the status becomes REJECTED.
     */
    private boolean reject(HttpServletRequest request, HttpServletResponse response, ActiveObject activeObject) {

        if (activeObject == null) {
            return false;
        }

        String err = null;

        boolean isReject = transactionAdapterReject(request, response, activeObject);

        if (isReject) {
            err = "PLC REJECTED: CUSTOMIZED";
        } else if (StrictAssociateConfigValue.enablePLC()) {
            err = processPLC(activeObject, activeObjectMeter.size());
        }

        if (err != null) {
            try {
                // REJECTING marks the window while the response is being written; if writing
                // throws, the status stays REJECTING.
                activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.REJECTING;
                boolean useRejectMessage = transactionAdapterRejectMessage(request, response, activeObject);

                // The adapter's message takes precedence; the configured message or redirect is
                // used only when it returns false.
                if (!useRejectMessage) {
                    rejectMessageByConfig(response);
                }

                activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.REJECTED;
            } catch (Exception exception) {
                Logger.debug("I001", exception);

                // A write failure still counts as a rejection, and the finally block still raises
                // the error.
                return true;
            } finally {
                // Runs on both success and failure, so error 1009 is raised exactly once per
                // rejection.
                ActiveObjectErrorRaiser.raise(activeObject, (short) 1009, err, true);
            }

            return true;
        }

        return false;
    }

    /**
     * Returns a rejection message, or null to admit the request. A limit of 0 rejects everything
     * outside a high-priority group, and a negative limit disables the checks. Example with limit
     * 100: at 50 active only low-priority groups are checked; at 120 active only high-priority
     * groups are checked.
     */
    public String processPLC(ActiveObject activeObject, int numberOfActiveSize) {

        int limitNumberOfActiveService = Config.limit_number_of_active_service;

        // Without a service name no group can match, so only the raw limit is applied.
        if (activeObject == null || activeObject.serviceName == null) {

            if (limitNumberOfActiveService == 0
                    || (limitNumberOfActiveService > 0 && numberOfActiveSize > limitNumberOfActiveService)) {
                return message("PLC REJECTED: limit number of active service = ", limitNumberOfActiveService,
                        numberOfActiveSize);
            }
            return null;
        }

        String result = null;

        // Low-priority groups are capped only while the total is within the limit; above it, they
        // fall through to the high-priority check.
        if (limitNumberOfActiveService > 0 && numberOfActiveSize <= limitNumberOfActiveService) {
            result = lowPriorityGroup(activeObject, numberOfActiveSize);
        }

        if (result != null) {
            return result;
        }

        // After a low-priority pass with count ≤ limit, this condition is false, so the method
        // returns null and admits the request.
        if (limitNumberOfActiveService == 0
                || (limitNumberOfActiveService > 0 && numberOfActiveSize > limitNumberOfActiveService)) {
            return highPriorityGroup(activeObject, numberOfActiveSize);
        }

        return null;
    }

    /**
     * Visits every group. Each matching group overwrites activeObject.plcObject, and the first
     * matching group whose validateLimit fails produces the rejection message.
     */
    private String lowPriorityGroup(ActiveObject activeObject, int numberOfActiveSize) {

        List<PLCObject> lowPriorityUrlForPlcGroup = Config.low_priority_url_for_plc_group;

        for (PLCObject plcObject : lowPriorityUrlForPlcGroup) {

            if (!plcObject.match(activeObject.serviceName)) {
                continue;
            }

            activeObject.plcObject = plcObject;

            if (!plcObject.validateLimit()) {
                return message("PLC REJECTED: LOW_PRIORITY_GROUP: max number of low priority = ",
                        plcObject.getMaxCount(), numberOfActiveSize, plcObject.getCurrentMatchCount());
            }
        }

        return null;
    }

    /**
     * Only the first matching group is considered, and passing its validateLimit admits the
     * request. A service matching no high-priority group is rejected with the overall limit
     * message.
     */
    private String highPriorityGroup(ActiveObject activeObject, int numberOfActiveSize) {

        List<PLCObject> highPriorityUrlForPlcGroup = Config.high_priority_url_for_plc_group;

        for (PLCObject plcObject : highPriorityUrlForPlcGroup) {

            if (!plcObject.match(activeObject.serviceName)) {
                continue;
            }

            activeObject.plcObject = plcObject;

            if (!plcObject.validateLimit()) {
                return message("PLC REJECTED: HIGH_PRIORITY_GROUP: max number of high priority = ",
                        plcObject.getMaxCount(), numberOfActiveSize, plcObject.getCurrentMatchCount());
            }

            return null;
        }

        return message("PLC REJECTED: limit number of active service = ", Config.limit_number_of_active_service,
                numberOfActiveSize);
    }

    /**
     * The -1 current count drops the group-count clause. Example: ("…= ", 100, 120) gives "…= 100,
     * number of active = 120".
     */
    private String message(String message, int priority, int numberOfActiveSize) {
        return message(message, priority, numberOfActiveSize, -1);
    }

    /**
     * The priority argument actually carries a limit: either the global limit or the group's max
     * count.
     */
    private String message(String message, int priority, int numberOfActiveSize, int currentCount) {
        StringBuilder sb = new StringBuilder();

        sb.append(message);
        sb.append(priority);
        sb.append(", number of active = ").append(numberOfActiveSize);

        if (currentCount > -1) {
            sb.append(", number of current active group = ").append(currentCount);
        }

        return sb.toString();
    }

    private void rejectMessageByConfig(HttpServletResponse response) throws IOException {

        if (Config.request_reject_type == REQUEST_REJECT_TYPE_MESSAGE) {

            // A committed response can no longer take a body, so the message step is skipped. The
            // redirect branch has no such check.
            if (response == null || response.isCommitted()) {
                return;
            }

            setCharacterEncoding(response);

            PrintWriter out = response.getWriter();
            out.println(Config.request_reject_message);

        } else if (Config.request_reject_type == REQUEST_REJECT_TYPE_SEND_REDIRECT) {
            response.sendRedirect(Config.request_reject_redirect_url);
        }
    }

    /**
     * Any throwable from the adapter is logged and treated as "do not reject", so a faulty adapter
     * cannot block traffic.
     */
    private boolean transactionAdapterReject(HttpServletRequest request, HttpServletResponse response,
    		ActiveObject activeObject) {
        try {
            return ProfileAdapter.getHttp().reject(request, response, new ActiveObjectWrapper(activeObject));
        } catch (Throwable adapterThrowable) {
            Logger.info("B009", adapterThrowable, 10);
        }
        return false;
    }

    private boolean transactionAdapterRejectMessage(HttpServletRequest request, HttpServletResponse response,
    		ActiveObject activeObject) {
        try {
            return ProfileAdapter.getHttp().rejectMessage(request, response, new ActiveObjectWrapper(activeObject));
        } catch (Throwable adapterThrowable) {
            Logger.info("B009", adapterThrowable, 10);
        }
        // On failure it reports true, as if the adapter had written the message, so the configured
        // message is not written either.
        return true;
    }

    private void setCharacterEncoding(HttpServletResponse response) {

        String encoding = Config.response_set_character_encoding;
        // When StringUtils.isNone reports no configured encoding, the response's own encoding is
        // left unchanged.
        if (StringUtils.isNone(encoding)) {
            return;
        }

        try {
            response.setCharacterEncoding(encoding);
        } catch (Exception exception) {
            // The failure is logged at debug level only, and the message is still written with
            // whatever encoding is in effect.
            Logger.debug("I001", "HttpServiceTrace.HttpServletResponse.setCharacterEncoding = " + exception.getMessage());
        }
    }

}
