/*
 * Handles a front-end measurement feature gated by a ConfigCache enable flag. It can answer a
 * request with the configured script, recognise requests that carry the measurement header, and
 * turn measurement parameters into marshalled data queued for sending at low, losable priority.
 * The single instance holds no state, and every decision reads ConfigCache at call time, so config
 * changes apply from the next request.
 */
package aries.runtime.tracer.service;

import aries.base.AgentSendPriority;
import aries.base.HttpServletRequest;
import aries.base.RawDataSender;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.runtime.marshalldata.JenniferFrontMeasureMarshallData;
import aries.runtime.recorder.active.RawDataFromAgentObjectOfRuntimeModule;
import aries.runtime.tracer.ServiceContext;
import aries.util.StringUtils;

import java.io.PrintWriter;

public class FrontEndProcessor {

    private FrontEndProcessor() {}

    /**
     * The JVM initialises this holder class only on the first getInstance call, which gives lazy,
     * thread-safe creation without locking.
     */
    private static class SingletonHelper {
        private static final FrontEndProcessor INSTANCE = new FrontEndProcessor();
    }

    public static FrontEndProcessor getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * Returns true only when the script was written here, so the caller can stop normal handling;
     * false means the request carries on as usual.
     */
    public boolean enableJenniferFrontHostingUtil(ServiceContext serviceContext) {
        if (!ConfigCache.getBoolean("enable_jennifer_front")) {
            return false;
        }

        if (ConfigCache.getBoolean("enable_jennifer_front_hosting_url")) {
            String queryString = serviceContext.getRequest().getQueryString();
            // Any query string that contains the marker text matches, wherever the marker appears.
            if (StringUtils.isNotNone(queryString) && queryString.contains("JENNIFER_FRONT_SCRIPT")) {
                try {
                    serviceContext.getResponse().addHeader("Content-Type", "application/javascript;charset=" + ConfigCache.getValue("encoding"));
                    serviceContext.getResponse().addHeader("Cache-Control", "max-age=60");
                    PrintWriter out = serviceContext.getResponse().getWriter();
                    out.println(ConfigCache.getValue("jennifer_front_js"));
                } catch (Exception exception) {
                    Logger.info("I001", exception);
                }

                return true;
            }
        }

        return false;
    }

    public boolean isFrontMeasureRequest(ServiceContext serviceContext) {
        if (!ConfigCache.getBoolean("enable_jennifer_front")) {
            return false;
        }
        // Only the exact, case-sensitive header value "true" marks a measurement request; a
        // missing header gives null and so false.
        return "true".equals(getHeaderOrNull(serviceContext.getRequest(), "aries-fem-enabled"));
    }

    public String getHeaderOrNull(HttpServletRequest request, String key) {
        try {
            // A null request or a null or empty key gives null without a lookup; any exception
            // from the request is logged at debug level and also yields null.
            if (request == null || key == null || key.isEmpty()) {
                return null;
            }
            return request.getHeader(key);
        } catch (Exception exception) {
            Logger.debug("I001", "request.getHeader = " + exception.getMessage());
            return null;
        }
    }

    public void sendFrontMeasureMarshallData(HttpServletRequest request) {
        try {
            // Without a txid parameter the call is not treated as a measurement, and nothing is
            // sent.
            if (request.getParameter("txid") == null) {
                return;
            }

            long txid = Long.parseLong(request.getParameter("txid"));
            // Each remaining numeric parameter must be present and numeric; a missing or malformed
            // one throws, the catch below logs it, and the whole measurement is dropped.
            int domTime = Integer.parseInt(request.getParameter("dom")); //dom ready time
            int renderTime = Integer.parseInt(request.getParameter("render")); //render time(htmlloding time)
            int networkTime = Integer.parseInt(request.getParameter("dns")); //network time
            int reqTime = Integer.parseInt(request.getParameter("req"));
            int respTime = Integer.parseInt(request.getParameter("resp"));
            String appId = request.getParameter("appId");
            String pageLoadId = request.getParameter("pageLoadId");

            // The constructor takes request and response times before network time, which is a
            // different order from the parsing above.
            JenniferFrontMeasureMarshallData data =
                    new JenniferFrontMeasureMarshallData(txid, domTime, renderTime, reqTime, respTime, networkTime, appId, pageLoadId);

            RawDataSender.enqueueSending(AgentSendPriority.LOSABLE_LOW, 23,
                    RawDataFromAgentObjectOfRuntimeModule.marshallJenniferFrontMeasure(data));

        } catch (Exception exception) {
            Logger.info("I001", exception);
        }
    }

    public void sendIMQAMarshallData(long txid, int renderTime) {
        // Only render time is known here, so the other timings are sent as 0 and both ids as null.
        JenniferFrontMeasureMarshallData data = new JenniferFrontMeasureMarshallData(txid, 0, renderTime, 0, 0, 0, null, null);
        RawDataSender.enqueueSending(AgentSendPriority.LOSABLE_LOW, 23,
                RawDataFromAgentObjectOfRuntimeModule.marshallJenniferFrontMeasure(data));
    }

}
