/*
 * Reads what the agent records about an incoming HTTP request: selected headers, ajax caller
 * markers, parameter names and values, and POST parameters folded into the active transaction's
 * httpQuery. Header lookups go through FrontEndProcessor.getHeaderOrNull, so lookup failures
 * become null, and the numeric header parsers fall back to 0 instead of throwing. Profile text is
 * added to the ActiveObject through ProfileUtil. Each profiling step catches its own exception and
 * records its text as the entry, so one failing step does not stop the others.
 */
package aries.runtime.tracer.service;

import aries.base.HttpServletRequest;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.json.JSONException;
import aries.json.JSONObject;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ProfileUtil;
import aries.util.StringUtils;

import java.util.Enumeration;

public class HttpRequestResolver {
    /**
     * Shared FrontEndProcessor singleton, used only for header reads; this resolver keeps no other
     * instance state.
     */
    private final FrontEndProcessor frontEndProcessor = FrontEndProcessor.getInstance();
    private static final String HTTP_METHOD_POST = "POST";

    private HttpRequestResolver() {
    }

    private static class SingletonHelper {
        private static final HttpRequestResolver INSTANCE = new HttpRequestResolver();
    }

    public static HttpRequestResolver getInstance() {
        return SingletonHelper.INSTANCE;
    }

    public String getHttpUserAgent(HttpServletRequest request) {
        // Returns null when user-agent tracing is off, which is the same result as a missing
        // header.
        if (ConfigCache.getBoolean("enable_trace_http_user_agent")) {
            return getHeaderOrNull(request, "user-agent");
        }
        return null;
    }

    public boolean containsHeader(HttpServletRequest request, String key) {
        // A null or empty key short-circuits to false before any lookup.
        return key != null && !key.isEmpty() && getHeaderOrNull(request, key) != null;
    }

    public String getHeaderOrNull(HttpServletRequest request, String key) {
        return frontEndProcessor.getHeaderOrNull(request, key);
    }

    public int getIntFromJson(String json, String name) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            return jsonObject.getInt(name);
        } catch (JSONException jsonException) {
            Logger.debug("I001", jsonException.getMessage());
            return 0;
        }
    }

    public boolean isAjaxCall(HttpServletRequest request) {
        // Both headers must be present; one alone does not count as an ajax call.
        return containsHeader(request, "JENNIFER_CALLER_TXID") && containsHeader(request, "JENNIFER_AJAX_INDEX");
    }

    public long getAjaxCallerTxidHeaderKey(HttpServletRequest request) {
        // Returns 0 when the header is missing, empty or not a valid long.
        return parseLong(request, "JENNIFER_CALLER_TXID");
    }

    public short getAjaxIndexHeaderKey(HttpServletRequest request) {
        return parseShort(request, "JENNIFER_AJAX_INDEX");
    }

    public void addProfileForHttpHeader(HttpServletRequest request, boolean canIdoIt, ActiveObject activeObject) {
        // The header profile holds either every header or only those listed in
        // profile_http_header, never both; parameter names and parameter values are then added as
        // separate entries when configured.
        if (ConfigCache.getBoolean("profile_http_header_all")) {
            profileHttpHeaderAll(request, activeObject);
        } else {
            profileHttpHeader(request, activeObject);
        }

        if (ConfigCache.getBoolean("profile_http_parameter_names")) {
            profileParameterNames(request, activeObject);
        }

        // canIdoIt only controls reading values from the request object; values found in
        // activeObject.httpQuery are profiled regardless.
        if (ConfigCache.getValues("profile_http_parameter").length > 0) {
            profileParameter(request, activeObject, canIdoIt);
        }
    }

    private void profileHttpHeader(HttpServletRequest request, ActiveObject activeObject) {
        String[] httpHeaderKeys = ConfigCache.getValues("profile_http_header");
        if (httpHeaderKeys.length > 0) {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("HTTP-HEADER : ");
                for (String header : httpHeaderKeys) {
                    // Each value is shortened to profile_http_value_length by
                    // StringUtils.ellipsis; a missing header is passed on as null.
                    sb.append(header).append("=").append(longerThanProfileHttpValueLength(getHeaderOrNull(request, header))).append("; ");
                }
                ProfileUtil.addProfile(activeObject, sb.toString());
            } catch (Exception exception) {
                ProfileUtil.addProfile(activeObject, exception.toString());
            }
        }
    }

    private void profileHttpHeaderAll(HttpServletRequest request, ActiveObject activeObject) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("HTTP-HEADER : ");

            Enumeration<?> enumeration = request.getHeaderNames();
            while (enumeration.hasMoreElements()) {
                String key = (String) enumeration.nextElement();
                // Each value is read again by name through getHeaderOrNull, so a header with
                // several values shows whatever that single lookup returns.
                sb.append(key).append("=").append(longerThanProfileHttpValueLength(getHeaderOrNull(request, key))).append("; ");
            }
            ProfileUtil.addProfile(activeObject, sb.toString());
        } catch (Exception exception) {
            ProfileUtil.addProfile(activeObject, exception.toString());
        }
    }

    private void profileParameterNames(HttpServletRequest request, ActiveObject activeObject) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("HTTP-PARAMETER-NAMES : ");
            Enumeration<?> enumeration = request.getParameterNames();
            while (enumeration.hasMoreElements()) {
                String key = (String) enumeration.nextElement();
                if (key == null) {
                    continue;
                }
                sb.append(key).append(",");
            }

            // Cutting the last character drops the trailing comma; for example, names a and b give
            // "HTTP-PARAMETER-NAMES : a,b". With no names it cuts the space after the colon
            // instead.
            ProfileUtil.addProfile(activeObject, sb.substring(0, sb.length() - 1));
        } catch (Exception exception) {
            ProfileUtil.addProfile(activeObject, exception.toString());
        }
    }

    private void profileParameter(HttpServletRequest request, ActiveObject activeObject, boolean canDoIt) {
        try {
            String[] parameterNames = ConfigCache.getValues("profile_http_parameter");
            StringBuilder sb = new StringBuilder();
            sb.append("HTTP-PARAMETER : ");
            sb.append(profileParameter(parameterNames, request, canDoIt));
            sb.append(profileParameter(parameterNames, activeObject.httpQuery));

            // Every entry ends with ';', so cutting the last character drops the final separator;
            // with no matches it cuts the label's trailing space.
            ProfileUtil.addProfile(activeObject, sb.substring(0, sb.length() - 1));
        } catch (Exception exception) {
            ProfileUtil.addProfile(activeObject, exception.toString());
        }
    }

    private String profileParameter(String[] parameterNames, HttpServletRequest request, boolean canDoIt) {
        // When not allowed this returns "", so only values taken from httpQuery remain in the
        // entry.
        if (!canDoIt) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String parameterName : parameterNames) {
            String value = request.getParameter(parameterName);
            if (value != null) {
                sb.append(parameterName).append("=").append(longerThanProfileHttpValueLength(value)).append(";");
            }
        }
        return sb.toString();
    }

    private String profileParameter(String[] parameterNames, String httpQuery) {
        if (httpQuery == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String parameterName : parameterNames) {
            // Worked example: httpQuery "id=320&page=2" and name "page" give parameterIdx 7,
            // valueIdx 7+4+1 = 12, no '&' after that, so the value is "2". The search is a plain
            // substring match on name + "=".
            int parameterIdx = httpQuery.indexOf(parameterName + "=");
            int valueIdx = parameterIdx + parameterName.length() + 1;
            // A name whose "=" is the last character gives valueIdx equal to the length and is
            // skipped, while "page=&x=1" still records an empty value.
            if (parameterIdx > -1 && valueIdx < httpQuery.length()) {
                int last = httpQuery.indexOf('&', valueIdx);
                String value;
                if (last > -1) {
                    value = httpQuery.substring(valueIdx, last);
                } else {
                    value = httpQuery.substring(valueIdx);
                }
                sb.append(parameterName).append("=").append(longerThanProfileHttpValueLength(value)).append(";");
            }
        }
        return sb.toString();
    }

    private String longerThanProfileHttpValueLength(String value) {
        return StringUtils.ellipsis(value, ConfigCache.getInt("profile_http_value_length"));
    }

    /**
     * Returns early when no names are configured, when the method is not exactly "POST"
     * (case-sensitive), or when canIdoIt is false; only after these checks are request parameters
     * read.
     */
    public void httpPostRequestTracking(HttpServletRequest request, boolean canIdoIt, ActiveObject activeObject) {
        String[] parameterNames = ConfigCache.getValues("http_post_request_tracking_list");
        if (parameterNames.length == 0) {
            return;
        }

        if (!request.getMethod().equals(HTTP_METHOD_POST)) {
            return;
        }

        if (!canIdoIt) {
            return;
        }

        String parameterMap = null;
        for (String parameterName : parameterNames) {
            // Names already present as name= in httpQuery or serviceName are skipped, so a value
            // is not recorded twice.
            if (!contains(activeObject, parameterName)) {
                parameterMap = httpPostRequestTracking(request, parameterName, parameterMap);
            }
        }

        if (parameterMap != null) {
            // Collected pairs are wrapped in braces and placed before any existing query. For
            // example, id=320 with query "a=1" gives "{id=320}&a=1", and with no query just
            // "{id=320}".
            activeObject.httpQuery = ("{" + parameterMap + "}" + (activeObject.httpQuery != null ? "&" + activeObject.httpQuery : ""));
        }
    }

    private boolean contains(ActiveObject activeObject, String name) {
        return (activeObject.httpQuery != null && activeObject.httpQuery.contains(name + "=")) || activeObject.serviceName.contains(name + "=");
    }

    private String httpPostRequestTracking(HttpServletRequest request, String name, String result) {
        try {
            // Only the first value is kept, cut to 80 characters; when the name is absent or the
            // lookup throws, result comes back unchanged.
            String[] trackingValues = request.getParameterValues(name);
            if (trackingValues != null && 0 < trackingValues.length) {
                String value = StringUtils.ellipsis(trackingValues[0], 80);
                if (result == null) { // id=320
                    result = name + "=" + value;
                } else { // id=320&name=jennifer,v
                    result = result + "&" + name + "=" + value;
                }
            }
        } catch (Exception exception) {
            Logger.info("I001", exception);
        }

        return result;
    }

    private short parseShort(String src) {
        try {
            // Values outside the short range, such as "40000", also throw NumberFormatException
            // and give 0.
            return Short.parseShort(src);
        } catch (NumberFormatException numberFormatException) {
            Logger.debug("I001", "HttpServiceTrace.parseShort = " + numberFormatException.getMessage());
            return 0;
        }
    }

    public short parseShort(HttpServletRequest request, String key) {
        String value = getHeaderOrNull(request, key);
        // A missing or empty header returns 0 without parsing, so 0 covers missing, empty and
        // malformed values alike.
        if (value == null || value.isEmpty()) {
            return 0;
        }

        return parseShort(value);
    }

    private int parseInt(String src) {
        try {
            return Integer.parseInt(src);
        } catch (NumberFormatException numberFormatException) {
            Logger.debug("I001", "HttpServiceTrace.parseInt = " + numberFormatException.getMessage());
            return 0;
        }
    }

    public int parseInt(HttpServletRequest request, String key) {
        String value = getHeaderOrNull(request, key);
        // Same rule as parseShort: missing, empty or unparsable all give 0.
        if (value == null || value.isEmpty()) {
            return 0;
        }

        return parseInt(value);
    }

    private long parseLong(String src) {
        try {
            return Long.parseLong(src);
        } catch (NumberFormatException numberFormatException) {
            Logger.debug("I001", "HttpServiceTrace.parseLong = " + numberFormatException.getMessage());
            return 0;
        }
    }

    public long parseLong(HttpServletRequest request, String key) {
        String value = getHeaderOrNull(request, key);
        // Same rule as parseShort: missing, empty or unparsable all give 0.
        if (value == null || value.isEmpty()) {
            return 0;
        }

        return parseLong(value);
    }

}
