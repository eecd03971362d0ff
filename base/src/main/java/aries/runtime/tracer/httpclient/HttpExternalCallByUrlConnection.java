package aries.runtime.tracer.httpclient;

import aries.base.Parameter;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.tracer.AgentText;
import aries.enums.IncomingOutgoing;
import aries.lang.profile.IpPort;
import aries.lang.profile.OutgoingRemoteCallInfoStatus;
import aries.lang.profile.PiExternalCall;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectErrorRaiser;
import aries.runtime.tracer.ProfileUtil;
import aries.runtime.tracer.externalcall.ExternalCallUtils;
import aries.runtime.tracer.externalcall.HttpExternalCall;
import aries.runtime.tracer.impl.HTTP_TYPE;
import aries.util.HashUtil;
import aries.util.StringUtils;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Optional;
import java.util.regex.Pattern;

public class HttpExternalCallByUrlConnection extends HttpExternalCall {
    /**
     * Matches any string that contains a 4 or 5 followed by two digits. The lazy prefix finds the
     * first such run, so "HTTP/1.1 404 Not Found" matches and "HTTP/1.1 200 OK" does not.
     */
    private final Pattern errorStatusCodePattern = Pattern.compile("^(.*?)(([45])\\d\\d)(.*)$");
    /**
     * No trailing space here, so renameExternalCallAndErrorCheck adds one before the status line.
     */
    public static final String KEYWORD = "URL_CONNECTION";

    private static final String INFO = "URL_CONNECTION_INFO";
    private static final String MESSAGE_HEADER = "messageHeader";
    private static final String HTTP_URL_CONNECTION = "httpUrlConnection";
    private final HttpProxy httpProxy;

    /**
     * Holds the value from the most recent request-phase call on this instance, and the fallback
     * branch of setOutgoingRemoteCallUrlConnection parses it.
     */
    private String sendTopologyHttpHeaderKey = null;

    public HttpExternalCallByUrlConnection(HttpProxy httpProxy) {
        super(KEYWORD, INFO);
        this.httpProxy = httpProxy;
    }

    public boolean configureTopologyUrlConnection(Parameter parameter,
                                                  ActiveObject activeObject,
                                                  PiExternalCall piExternalCall) {
        // Returns false without looking at arguments once tracing has been turned off.
        if (!ConfigCache.getBoolean("trace_http_url_connection")) {
            return false;
        }

        return tryToConfigureTopologyUrlConnection(parameter, activeObject, piExternalCall);
    }

    private boolean isMessageHeader(Object argValue) {
        if (argValue == null) {
            return false;
        }
        return "sun.net.www.MessageHeader".equals(argValue.getClass().getName());
    }

    private boolean tryToConfigureTopologyUrlConnection(Parameter parameter,
                                                        ActiveObject activeObject,
                                                        PiExternalCall piExternalCall) {
        boolean isMessageHeader = false;
        boolean isHttpUrlConnection = false;
        Object messageHeader = null;
        HttpURLConnection httpUrlConnection = null;

        try {
            // Arguments are checked for a MessageHeader first, then for an HttpURLConnection; if
            // several match, the last one wins.
            for (Object argValue : parameter.getValues()) {
                if (isMessageHeader(argValue)) {
                    isMessageHeader = true;
                    messageHeader = argValue;
                } else if (argValue instanceof HttpURLConnection) {
                    isHttpUrlConnection = true;
                    httpUrlConnection = (HttpURLConnection) argValue;
                }
            }

            // An HttpURLConnection without a MessageHeader records nothing and returns false.
            if (!isMessageHeader) {
                return false;
            }

            setProfileExternalCall(parameter, activeObject, piExternalCall, isHttpUrlConnection, messageHeader, httpUrlConnection);
            return true;
        } catch (NoClassDefFoundError | Exception e) {
            // 더는 시도하지 않도록 Off 시킨다.
            ConfigCache.put("trace_http_url_connection", false);
            Logger.info("B019", e.getMessage());
            return false;
        }
    }

    private void setProfileExternalCall(Parameter parameter,
                                        ActiveObject activeObject,
                                        PiExternalCall piExternalCall,
                                        boolean isHttpUrlConnection,
                                        Object messageHeader,
                                        HttpURLConnection httpUrlConnection) {
        activeObject.externalCallType = httpProxy.getExternalCallType(parameter);
        // No connection means the request phase: the name is fixed, and the proxy inserts the
        // topology header into the MessageHeader and returns its key.
        if (!isHttpUrlConnection) {
            activeObject.externalCallName = "URL_CONNECTION_REQUEST";
            sendTopologyHttpHeaderKey = httpProxy.setHeader(messageHeader, activeObject, HTTP_TYPE.URL_CONNECTION);
            piExternalCall.referenceForTopology.put("type", "URL_CONNECTION_REQUEST");
        } else {
            // The response phase stores the connection so that
            // createOutgoingRemoteCallUrlConnection and renameExternalCallAndErrorCheck can read
            // its URL later.
            piExternalCall.referenceForTopology.put(HTTP_URL_CONNECTION, httpUrlConnection);
            piExternalCall.referenceForTopology.put("type", "URL_CONNECTION_RESPONSE");

            activeObject.outgoingType = IncomingOutgoing.OUTGOING;
            Optional<URL> url = UrlConnectionTrace.getURL(httpUrlConnection);
            url.ifPresent(u ->
                    updateActiveObjectOutgoingRemoteCallInfoStatus(activeObject, u.getHost(), u.getPort()));
        }

        // Stored in both phases, because correlation values and the status line are read from this
        // header.
        piExternalCall.referenceForTopology.put(MESSAGE_HEADER, messageHeader);
        piExternalCall.xtype = activeObject.externalCallType;
        // In the request phase this hashes "URL_CONNECTION_REQUEST"; in the response phase it
        // hashes the name the ActiveObject already holds.
        piExternalCall.namingHash = HashUtil.hash(activeObject.externalCallName);
        AgentText.addExternalCallName(
                piExternalCall.namingHash,
                activeObject.externalCallName);
    }

    /**
     * After a request-phase setup no connection was stored, so null is passed to
     * UrlConnectionTrace.getURL.
     */
    public void createOutgoingRemoteCallUrlConnection(PiExternalCall piExternalCall,
                                                      ActiveObject activeObject) {
        Object messageHeader = piExternalCall.referenceForTopology.get(MESSAGE_HEADER);
        HttpURLConnection httpUrlConnection =
                (HttpURLConnection) piExternalCall.referenceForTopology.get(HTTP_URL_CONNECTION);

        Optional<URL> uriOptional = UrlConnectionTrace.getURL(httpUrlConnection);

        String outgoingCrossAppCorrelationKey = getRequestPropertyOrEmpty(messageHeader,
                ConfigCache.getValue("topology_http_header_key"));
        String targetDomainId = getRequestPropertyOrEmpty(messageHeader, "X-DomainId");
        String targetAgentId = getRequestPropertyOrEmpty(messageHeader, "X-AgentId");

        IpPort addressPortOrNull = null;
        if (uriOptional.isPresent()) {
            addressPortOrNull = new IpPort(uriOptional.get().getHost(), uriOptional.get().getPort());
        }

        setOutgoingRemoteCallUrlConnection(piExternalCall,
                activeObject.externalCallType,
                addressPortOrNull,
                outgoingCrossAppCorrelationKey,
                targetDomainId,
                targetAgentId);
    }

    /**
     * Unlike setOutgoingRemoteCall in the base class, this always assigns the info: from all three
     * header values, from the address alone, or from the stored topology key.
     */
    private void setOutgoingRemoteCallUrlConnection(PiExternalCall piExternalCall,
                                                    byte externalCallTypeHttpOrHttps,
                                                    IpPort addressPortOrNull,
                                                    String outgoingCrossAppCorrelationKey,
                                                    String targetDomainId,
                                                    String targetAgentId) {

        // Only when the correlation key and both target ids pass StringUtils.isNotNone are they
        // parsed as long, short and int.
        if (StringUtils.isNotNone(outgoingCrossAppCorrelationKey) &&
                StringUtils.isNotNone(targetDomainId) &&
                StringUtils.isNotNone(targetAgentId)) {

            piExternalCall.outgoingRemoteCallInfo = OutgoingRemoteCallInfoStatus.createRemoteCallKeyConnectible(
                    externalCallTypeHttpOrHttps,
                    Long.parseLong(outgoingCrossAppCorrelationKey),
                    Short.parseShort(targetDomainId),
                    Integer.parseInt(targetAgentId),
                    addressPortOrNull
            );
        } else if (addressPortOrNull != null) {
            piExternalCall.outgoingRemoteCallInfo = OutgoingRemoteCallInfoStatus.createRemoteCallKeyConnectible(
                    externalCallTypeHttpOrHttps,
                    0L,
                    (short) 0,
                    0,
                    addressPortOrNull
            );
        } else {
            // This fallback requires an earlier request-phase call on this instance to have stored
            // a numeric key in sendTopologyHttpHeaderKey.
            piExternalCall.outgoingRemoteCallInfo = OutgoingRemoteCallInfoStatus.createRemoteCallKeyConnectible(
                    externalCallTypeHttpOrHttps,
                    Long.parseLong(sendTopologyHttpHeaderKey));
        }
    }

    /**
     * Unlike the base version, the name is always replaced, with whatever
     * createAndGetExternalCallNameOrEmpty returns for the URL.
     */
    public void renameExternalCallAndErrorCheck(PiExternalCall piExternalCall,
                                                ActiveObject activeObject) {

        HttpURLConnection httpUrlConnection =
                (HttpURLConnection) piExternalCall.referenceForTopology.get(HTTP_URL_CONNECTION);

        Optional<URL> url = UrlConnectionTrace.getURL(httpUrlConnection);
        activeObject.externalCallName = UrlConnectionTrace.createAndGetExternalCallNameOrEmpty(url);
        piExternalCall.namingHash = HashUtil.hash(activeObject.externalCallName);
        AgentText.addExternalCallName(
                piExternalCall.namingHash,
                activeObject.externalCallName);

        Object messageHeader = piExternalCall.referenceForTopology.get(MESSAGE_HEADER);
        // A null key makes MessageHeader return the status line
        String response = getRequestPropertyOrEmpty(messageHeader, null);

        // A status line "HTTP/1.1 503 Service Unavailable" raises event 1014 with the text
        // "URL_CONNECTION HTTP/1.1 503 Service Unavailable".
        if (isException(response)) {
            ActiveObjectErrorRaiser.raiseEventOrProfileWhenOccur(activeObject,
                    (short) 1014,
                    KEYWORD + " " + response,
                    ConfigCache.getBoolean("enable_externalcall_exception_event"));
            piExternalCall.errTextKey = 1;
        }

        String message = String.format("%s (url=%s, response=%s)",
                INFO,
                url.isPresent() ? url.get().toString() : "Unknown",
                response
        );
        ProfileUtil.addProfile(message);
    }

    /**
     * A null line gives false, and so does the "" returned when the header could not be read.
     */
    private boolean isException(String response) {
        return response != null &&
                errorStatusCodePattern.matcher(response).matches();
    }

    private Method getMessageHeaderFindValueMethodOrNull(Object obj) {
        return ExternalCallUtils.findFromCache(obj,
                "findValue",
                new Class[]{String.class});
    }

    /**
     * Returns "" for a null header, a missing method or any failure; a null returned by findValue
     * itself is passed on unchanged.
     */
    private String getRequestPropertyOrEmpty(Object messageHeader, String key) {
        if (messageHeader == null) {
            return "";
        }

        String value = "";
        try {
            Method getMessageHeaderFindValueMethod = getMessageHeaderFindValueMethodOrNull(messageHeader);
            if (getMessageHeaderFindValueMethod != null) {
                value = (String) getMessageHeaderFindValueMethod.invoke(messageHeader, key);
            }
        } catch (Exception e) {
            Logger.trace("B022", e);
        }

        return value;
    }
}
