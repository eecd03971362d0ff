/*
 * Starts tracing one incoming HTTP request. start derives a transaction name from the request URI,
 * optionally with the query string, and applies the allow and ignore rules. It then fills a new
 * ActiveObject with identity, timing, client, cookie and cross-tier data before opening it in the
 * active-object meter and the thread profile. One shared instance is reached through getInstance,
 * and the resolvers and meters it uses are singletons. The private helpers each fill one part of
 * the ActiveObject or write headers and attributes, and start calls them in a fixed order because
 * later steps read fields that earlier ones set, such as txid.
 */
package aries.runtime.tracer.transaction;

import aries.base.HttpServletRequest;
import aries.base.HttpServletResponse;
import aries.base.PlatformObjectCounter;
import aries.base.config.Config;
import aries.base.config.ConfigCache;
import aries.base.context.InternalContext;
import aries.base.context.InternalContextRegistry;
import aries.base.log.Logger;
import aries.base.tracer.AgentText;
import aries.core.ActiveServiceStatusCodeDef;
import aries.enums.IncomingOutgoing;
import aries.runtime.AgentElapsedTimeCalculator;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.AgentThroughputMeter;
import aries.runtime.tracer.ConstraintOptions;
import aries.runtime.tracer.ProfileUtil;
import aries.runtime.tracer.adapter.ProfileAdapter;
import aries.runtime.tracer.service.AllowStrategy;
import aries.runtime.tracer.service.HttpRequestResolver;
import aries.runtime.tracer.service.HttpResponseResolver;
import aries.runtime.tracer.service.IgnoreStrategy;
import aries.runtime.tracer.service.TransactionContext;
import aries.runtime.tracer.service.TransactionNameResolver;
import aries.runtime.tracer.wrapper.ActiveObjectWrapper;
import aries.util.HashUtil;
import aries.util.IdGen;
import aries.util.IpUtil;
import aries.util.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TransactionFromHttp {

    /**
     * SimpleDateFormat is not thread-safe, so createWmonIdCookie locks on this instance while
     * formatting; the pattern gives a day name, day-month-year and time followed by the literal
     * GMT, in US English.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("E, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
    private static final String WMONID_COOKIE_NAME = "WMONID";

    private final HttpRequestResolver httpRequestResolver;
    private final TransactionNameResolver transactionNameResolver = TransactionNameResolver.getInstance();
    private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();
    private final AgentThroughputMeter agentThroughputMeter = AgentThroughputMeter.getInstance();
    private final TransactionHelper helper;

    private TransactionFromHttp() {
        this.httpRequestResolver = HttpRequestResolver.getInstance();
        helper = TransactionHelper.getInstance();
    }

    /**
     * Holder class: INSTANCE is built on the first getInstance call, and class initialization
     * ensures it is constructed once even when several threads call at the same time.
     */
    private static class SingletonHelper {
        private static final TransactionFromHttp INSTANCE = new TransactionFromHttp();
    }

    public static TransactionFromHttp getInstance() {
        return TransactionFromHttp.SingletonHelper.INSTANCE;
    }

    /**
     * Always returns an ActiveObject. When the allow or ignore rules reject the request, the
     * object comes back without a name or txid and is never opened in activeObjectMeter.
     */
    public final ActiveObject start(TransactionContext context) {
        String requestURI = extractRequestURI(context.getRequest());
        // With use_service_naming_by_query_string on, "/order" with query "id=7" becomes
        // "/order+id=7"; a null query leaves the URI unchanged.
        requestURI = useServiceNamingByQueryString(requestURI, context.getRequest().getQueryString());

        String transactionName = transactionNameResolver.replaceTransactionName(requestURI);
        ActiveObject activeObject = createActiveObject();
        // The allow list is consulted only when one is configured; otherwise every name goes on to
        // the ignore check.
        if (AllowStrategy.isConfigure()) {
            if (!AllowStrategy.allow(transactionName)) {
                return activeObject;
            }
        }
        String userAgentHeader = httpRequestResolver.getHttpUserAgent(context.getRequest());
        if (ignoreTransaction(activeObject, userAgentHeader, transactionName)) {
            return activeObject;
        }

        AgentText.addMethod(context.getHash(), context.getFullDescriptor());
        // Status stays INITIALIZING until the service adapter has been started further down.
        activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.INITIALIZING;

        activeObject.serviceName = transactionName;
        activeObject.serviceHash = HashUtil.hash(activeObject.serviceName);
        activeObject.ipaddr = getRemoteAddress(context.getRequest());
        activeObject.httpQuery = context.getRequest().getQueryString();
        activeObject.thread = Thread.currentThread();
        activeObject.threadHash = activeObject.thread.hashCode();
        // txid must exist before the async caller id, receiveGuidByHttp and createInternalContext
        // run, because all three copy or store it.
        activeObject.txid = createTxid();

        if (Config.enable_async_servlet) {
            activeObject.asyncCallerIdOrN1 = getAsyncCallerIdOrN1(context.getRequest(), activeObject);
            // A zero caller id is stored as -1.
            if (activeObject.asyncCallerIdOrN1 == 0) {
                activeObject.asyncCallerIdOrN1 = -1;
            }
        }

        // CPU time, wall-clock time and the elapsed-time mark are taken before the object is
        // opened, so the measured span covers the rest of this setup.
        activeObject.startCpu = ProfileUtil.getCurrentThreadCpuTime();
        activeObject.startTime = System.currentTimeMillis();
        activeObject.startTimeMarkOrNull = AgentElapsedTimeCalculator.INSTANCE.getCurrentMark();
        activeObjectMeter.open(activeObject.thread, activeObject);
        helper.pushThreadProfile(context.getHash(), activeObject);
        helper.addProfileOriginalTransactionName(activeObject, requestURI);

        activeObject.httpMethod = context.getRequest().getMethod();
        activeObject.browserInfo = userAgentHeader;
        activeObject.wmonid = getSafeWmonID(context.getRequest(), context.getResponse());
        // The encoding is set before isAbleToGetParameter and setTransactionName, which may read
        // request parameters.
        setCharacterEncoding(context.getRequest());
        activeObject.login = httpRequestResolver.getHeaderOrNull(context.getRequest(), Config.user_by_http_header);
        boolean canIdoIt = transactionNameResolver.isAbleToGetParameter(context.getRequest(), activeObject.serviceName);
        // Overwrites the serviceName assigned earlier from the URI, so later steps see the
        // resolved name.
        setTransactionName(activeObject, context.getRequest(), canIdoIt);
        helper.checkIgnoreJdbcTraceUrl(activeObject);
        helper.addProfileForCurrentThread(activeObject);
        receiveGuidByHttp(activeObject, context.getRequest());
        httpRequestResolver.addProfileForHttpHeader(context.getRequest(), canIdoIt, activeObject);
        httpRequestResolver.httpPostRequestTracking(context.getRequest(), canIdoIt, activeObject);

        // Runs after the txid, guid and final name are set, because createInternalContext copies
        // them into the registered context.
        if (Config.enable_reactor) {
            createInternalContext(activeObject);
        }

        agentThroughputMeter.arrived();

        // Adapter failures are caught inside serviceAdapterStart, so the status below is still set
        // to INITIALIZED.
        serviceAdapterStart(context.getRequest(), context.getResponse(), activeObject);
        activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.INITIALIZED;

        fillTopologyIncoming(context.getRequest(), context.getResponse(), activeObject); // topology incoming, key

        setServerTiming(context.getResponse(), activeObject.txid, activeObject.startTime);
        setRequestAttribute(context.getRequest(), activeObject.txid, activeObject.startTime);
        PlatformObjectCounter.setActiveServiceName(activeObject.serviceName);

        if (Config.enable_mobile_monitoring) {
            HttpResponseResolver.getInstance().setOutgoingForMobile(context.getResponse(), activeObject);
        }
        return activeObject;
    }

    private ActiveObject createActiveObject() {
        return new ActiveObject(Config.profile_max_size, Config.all_profile_max_size);
    }

    /**
     * The User-Agent rule is checked first; the name rule applies only when ignore_url_lazy_check
     * is off. Either match marks the object to skip JDBC tracing and returns true.
     */
    private boolean ignoreTransaction(ActiveObject activeObject, String userAgentHeader, String transactionName) {
        if (IgnoreStrategy.ignore(userAgentHeader, IgnoreStrategy.GetBy.HEADER)) {
            activeObject.ignoreJdbcTrace = true;
            return true;//ignored
        }
        if (Config.ignore_url_lazy_check == false && IgnoreStrategy.ignore(transactionName, IgnoreStrategy.GetBy.NAME)) {
            activeObject.ignoreJdbcTrace = true;
            return true;//ignored
        }
        return false;
    }

    /**
     * With reactor support on and a registered context whose callee is not -1, the callee id is
     * reused as this txid; in every other case a fresh id comes from IdGen.
     */
    private long createTxid() {
        if (Config.enable_reactor) {
            InternalContext internalContext = InternalContextRegistry.getContext();
            if (internalContext != null) {
                return internalContext.callee != -1 ? internalContext.callee : IdGen.nextLong();
            }
        }
        return IdGen.nextLong();
    }

    /**
     * Registers a context that carries this transaction's ids, name, caller id, ActiveObject and
     * current thread, so later reactor code can look them up through InternalContextRegistry.
     */
    private void createInternalContext(ActiveObject activeObject) {
        InternalContext internalContext = new InternalContext();
        internalContext.txid = activeObject.txid;
        internalContext.guid = activeObject.guid;
        internalContext.transactionName = activeObject.serviceName;
        internalContext.caller = activeObject.asyncCallerIdOrN1;
        internalContext.activeObject = activeObject;
        internalContext.thread = Thread.currentThread();
        InternalContextRegistry.start(internalContext);
    }

    /**
     * Adds the suffix at most once: "/a" becomes "/a+async", while "/a+async" comes back
     * unchanged.
     */
    private String appendTransactionName(String transactionName) {
        if (transactionName != null && transactionName.contains("+async")) {
            return transactionName;
        }
        return transactionName + "+async";
    }

    /**
     * The first call on a request stores this txid as a request attribute and returns it. A later
     * call on the same request finds the attribute, tags the name with +async, marks it as changed
     * and returns the stored id instead.
     */
    private long getAsyncCallerIdOrN1(HttpServletRequest request, ActiveObject activeObject) {
        Object asyncCallerId = request.getAttribute("_ARIES_ASYNC_CALLER_ID_");
        if (asyncCallerId == null) {
            request.setAttribute("_ARIES_ASYNC_CALLER_ID_", activeObject.txid);
        } else {
            activeObject.serviceName = appendTransactionName(activeObject.serviceName);
            activeObject.serviceNameChanged = true;
        }
        return (asyncCallerId != null) ? (long) asyncCallerId : activeObject.txid;
    }

    /**
     * Acts only in topology mode when the request carries the configured key header. Sid and agent
     * id are read only when both X-DomainId and X-AgentId are present. The key is echoed back with
     * this agent's own domain and agent ids.
     */
    private void fillTopologyIncoming(HttpServletRequest request, HttpServletResponse response, ActiveObject activeObject) {
        if (Config.topology_mode && httpRequestResolver.containsHeader(request, Config.topology_http_header_key)) {
            activeObject.incomingType = IncomingOutgoing.INCOMING;
            activeObject.incomingKey = httpRequestResolver.parseLong(request, Config.topology_http_header_key);
            if (httpRequestResolver.containsHeader(request, "X-DomainId") && httpRequestResolver.containsHeader(request, "X-AgentId")) {
                activeObject.incomingSid = httpRequestResolver.parseShort(request, "X-DomainId");
                activeObject.incomingAgentId = httpRequestResolver.parseInt(request, "X-AgentId");
            }
            response.addHeader(ConfigCache.getValue("topology_http_header_key"), String.valueOf(activeObject.incomingKey));
            response.addHeader("X-DomainId", ConfigCache.getValue("domain_id"));
            response.addHeader("X-AgentId", ConfigCache.getValue("agent_id"));
        }
    }


    /**
     * jennifer_front_only takes priority: it adds a fixed NOT_SEND marker and stops. Otherwise,
     * when enabled, desc holds txid, start time, domain id and response URL, separated by commas.
     */
    private void setServerTiming(HttpServletResponse response, long tid, long start_time) {
        if (Config.jennifer_front_only) {
            response.addHeader("Server-Timing", "jennifer-front;desc=\"NOT_SEND\"");
            return;
        }
        if (Config.enable_jennifer_front) {
            response.addHeader("Server-Timing", "jennifer-front;desc=\"" + tid + "," + start_time + "," + ConfigCache.getShort("domain_id") + "," + ConfigCache.getValue("jennifer_front_response_url") + "\"");
        }
    }

    /**
     * Mirrors setServerTiming as request attributes. The combined attribute holds the same four
     * comma-separated values, prefixed with its own key text.
     */
    private void setRequestAttribute(HttpServletRequest request, long tid, long start_time) {
        if (Config.jennifer_front_only) {
            return;
        }
        if (Config.enable_jennifer_front) {
            request.setAttribute("TRANSACTION_ID", tid);
            request.setAttribute("START_TIME", start_time);
            request.setAttribute("DOMAIN_ID", ConfigCache.getShort("domain_id"));
            request.setAttribute("JENNIFER_FRONT_RESPONSE_URL", ConfigCache.getValue("jennifer_front_response_url"));
            request.setAttribute("JENNIFER_FRONT@INTG", "JENNIFER_FRONT@INTG" + tid + "," + start_time + "," + ConfigCache.getShort("domain_id") + "," + ConfigCache.getValue("jennifer_front_response_url"));
        }
    }

    /**
     * Tries the adapter's service name first, then the request URI, then "Non-URI", so the result
     * is never null; adapter exceptions are logged and the next source is used.
     */
    private String extractRequestURI(HttpServletRequest request) {
        String uri = null;
        try {
            uri = ProfileAdapter.getServiceName().getHttpServiceName(request);
        } catch (Throwable t) {
            Logger.info("B009", t, 10);
        }

        if (uri == null && request != null) {
            uri = request.getRequestURI();
        }

        if (uri == null) {
            uri = "Non-URI";
        }

        return uri;
    }

    /**
     * Does nothing when no encoding is configured; a failure to set it is logged at debug level
     * and does not stop tracing.
     */
    private void setCharacterEncoding(HttpServletRequest request) {
        String encoding = Config.request_set_character_encoding;
        if (StringUtils.isNone(encoding)) {
            return;
        }
        try {
            request.setCharacterEncoding(encoding);
        } catch (Exception ignore) {
            Logger.debug("I001", "HttpServiceTrace.HttpServletRequest.setCharacterEncoding = " + ignore.getMessage());
        }
    }

    /**
     * Hashes the client address when configured to; otherwise reads or issues the WMONID cookie.
     */
    private long getSafeWmonID(HttpServletRequest request, HttpServletResponse response) {
        if (Config.using_remote_address_for_wmonid) {
            return HashUtil.hash(getRemoteAddress(request, Config.remote_address_header_key));
        }
        return getWmonId(request, response);
    }

    private byte[] getRemoteAddress(HttpServletRequest request) {
        return IpUtil.toBytesOrNull(getRemoteAddress(request, Config.remote_address_header_key));
    }

    /**
     * With no header keys configured (null, empty array, or a null or empty first key), the socket
     * address is used. Otherwise the first header whose value is non-empty and not "unknown" in
     * any case is passed to IpUtil.toBytes with the configured delimiter and index. If none match,
     * it falls back to the socket address.
     */
    private String getRemoteAddress(HttpServletRequest request, String[] remoteAddressHeaderKeys) {
        if (remoteAddressHeaderKeys == null || remoteAddressHeaderKeys.length == 0 || remoteAddressHeaderKeys[0] == null || remoteAddressHeaderKeys[0].isEmpty()) {
            return request.getRemoteAddr();
        }
        for (String header : remoteAddressHeaderKeys) {
            String remoteAddress = httpRequestResolver.getHeaderOrNull(request, header);
            if (remoteAddress != null && !remoteAddress.isEmpty() && !"unknown".equalsIgnoreCase(remoteAddress)) {
                return IpUtil.toBytes(remoteAddress, Config.remote_address_header_key_delimiter, Config.remote_address_header_key_idx);
            }
        }
        return request.getRemoteAddr();
    }

    /**
     * For the header "a=1; WMONID=abc; b=2", offsetIndex points just past "WMONID=", and key
     * becomes "abc", the text up to the next ';' or the end. That text is decoded to a long. With
     * no Cookie header or no WMONID entry, a new cookie is added to the response and 0 is
     * returned; exceptions also yield 0.
     */
    private long getWmonId(HttpServletRequest request, HttpServletResponse response) {
        try {
            String cookies = httpRequestResolver.getHeaderOrNull(request, "Cookie");
            if (cookies != null) {
                int x = cookies.indexOf(WMONID_COOKIE_NAME + "=");
                if (x > -1) {
                    int y;
                    int offsetIndex = x + WMONID_COOKIE_NAME.length() + 1;
                    y = cookies.indexOf(';', offsetIndex);
                    String key;
                    if (y > -1) {
                        key = cookies.substring(offsetIndex, y);
                    } else {
                        key = cookies.substring(offsetIndex);
                    }
                    return IdGen.base64ToLong(key);
                }
            }
            response.addHeader("Set-Cookie", createWmonIdCookie());
        } catch (Exception ignore) {
            Logger.debug("I001", "HttpServiceTrace.getWmonId = " + ignore.getMessage());
        }
        return 0;
    }

    /**
     * Builds the cookie as name=new id, then optional Domain, optional Expires, Path=/, the
     * configured extra attribute text as given, and optional Secure and HttpOnly. Expires is now
     * plus days × 86,400,000 ms; for example, 365 days is 31,536,000,000 ms. The 1000L keeps that
     * product in long arithmetic.
     */
    public String createWmonIdCookie() {
        String domain = Config.wmonid_cookie_domain;
        StringBuilder sb = new StringBuilder();
        sb.append(WMONID_COOKIE_NAME).append("=").append(IdGen.getNewId());
        sb.append(StringUtils.isNotNone(domain) ? "; Domain=" + domain : "");

        if (Config.expire_date_for_wmonid_cookie > 0) {
            sb.append("; Expires=");
            synchronized (dateFormat) {
                sb.append(dateFormat.format(new Date(System.currentTimeMillis() + (1000L * 60 * 60 * 24) * Config.expire_date_for_wmonid_cookie)));
            }
        }
        sb.append("; Path=/");
        sb.append(Config.append_attribute_for_wmonid_cookie);
        sb.append(Config.enable_secure_for_wmonid_cookie ? "; Secure" : "");
        sb.append(Config.enable_http_only_for_wmonid_cookie ? "; HttpOnly" : "");
        return sb.toString();
    }

    /**
     * When multi-tier tracing is off, guid is left untouched. Otherwise the trimmed,
     * length-limited header value wins; failing that, the txid as text is used (and noted in the
     * profile) when enable_guid_from_txid is set; in any other case guid is null.
     */
    private void receiveGuidByHttp(ActiveObject activeObject, HttpServletRequest request) {
        if (!Config.enable_multi_tier_trace) {
            return;
        }

        try {
            String headerValue = httpRequestResolver.getHeaderOrNull(request, Config.guid_http_header_key);
            if (headerValue != null && !headerValue.isEmpty()) {
                activeObject.guid = ConstraintOptions.guidMaxLength(headerValue.trim());
            } else if (Config.enable_guid_from_txid) {
                activeObject.guid = ConstraintOptions.guidMaxLength(String.valueOf(activeObject.txid));
                ProfileUtil.addProfile(activeObject, "SET GUID=" + activeObject.guid);
            } else {
                activeObject.guid = null;
            }
        } catch (Exception ignore) {
            Logger.debug("I001", "HttpServiceTrace.receiveGuidByHttp = " + ignore.getMessage());
        }
    }

    private String useServiceNamingByQueryString(String requestURI, String queryString) {
        if (Config.use_service_naming_by_query_string && queryString != null) {
            return requestURI + "+" + queryString;
        }
        return requestURI;
    }

    /**
     * The adapter gets the ActiveObject inside a wrapper; any Throwable is logged so that request
     * tracing carries on.
     */
    private void serviceAdapterStart(HttpServletRequest req, HttpServletResponse response, ActiveObject activeObject) {
        try {
            ProfileAdapter.getHttp().start(req, response, new ActiveObjectWrapper(activeObject));
        } catch (Throwable t) {
            Logger.info("B009", t, 10);
        }

    }

    /**
     * The order matters: the resolved name is stored first, the header-based naming reads it and
     * replaces it, and settingAndSendTransactionName acts on the final value.
     */
    private void setTransactionName(ActiveObject activeObject, HttpServletRequest request, boolean canIdoIt) {
        activeObject.serviceName = transactionNameResolver.getTransactionName(request, activeObject, canIdoIt);
        activeObject.serviceName = transactionNameResolver.appendTransactionNamingByHttpHeader(request, activeObject);
        transactionNameResolver.settingAndSendTransactionName(activeObject);
    }
}
