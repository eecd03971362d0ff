/*
 * Traces calls made with the JDK HTTP client in three steps that share a PiExternalCall.
 * configureTopologyUrlConnection finds an ImmutableHttpRequest among the traced method's
 * arguments, records the call type and target address on the ActiveObject, and stores the request
 * in referenceForTopology. createOutgoingRemoteCallHttpClient then reads the correlation key and
 * target ids from headers, either of the stored request or of a response, and passes them to
 * setOutgoingRemoteCall. renameExternalCallAndErrorCheck takes the response's URI and status code
 * for naming and error checks. All request and response access is reflective through cached Method
 * lookups.
 */
package aries.runtime.tracer.httpclient;

import aries.base.Parameter;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.tracer.AgentText;
import aries.enums.IncomingOutgoing;
import aries.lang.profile.IpPort;
import aries.lang.profile.PiExternalCall;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.externalcall.ExternalCallUtils;
import aries.runtime.tracer.externalcall.HttpExternalCall;
import aries.util.HashUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Optional;

public class HttpExternalCallByHttpClient extends HttpExternalCall {
    /**
     * The trailing space separates the keyword from what follows, as in "HTTP_CLIENT 404" or
     * "HTTP_CLIENT (url=...)".
     */
    public static final String KEYWORD = "HTTP_CLIENT ";
    public static final String HTTP_CLIENT_ASYNC = "HTTP_CLIENT_ASYNC ";

    private static final String INFO = "HTTP_CLIENT_INFO";
    private static final String HTTP_REQUEST = "httpRequest";
    /**
     * Matched by exact class name, so subclasses and other request implementations are not
     * recognised.
     */
    private static final String IMMUTABLE_HTTP_REQUEST = "jdk.internal.net.http.ImmutableHttpRequest";
    private final HttpProxy httpProxy;

    public HttpExternalCallByHttpClient(HttpProxy httpProxy) {
        super(KEYWORD, INFO);
        this.httpProxy = httpProxy;
    }

    public void configureTopologyUrlConnection(Parameter parameter,
                                               ActiveObject activeObject,
                                               PiExternalCall piExternalCall) {
        // Once tryToConfigureTopology has turned this flag off, every later call returns here.
        if (!ConfigCache.getBoolean("trace_http_client")) {
            return;
        }

        tryToConfigureTopology(parameter, activeObject, piExternalCall);
    }

    private boolean isHttpRequest(Object argValue) {
        if (argValue == null) {
            return false;
        }
        return IMMUTABLE_HTTP_REQUEST.equals(argValue.getClass().getName());
    }

    private void tryToConfigureTopology(Parameter parameter,
                                        ActiveObject activeObject,
                                        PiExternalCall piExternalCall) {
        Object httpRequest = null;
        try {
            // If several arguments match, the last one wins.
            for (Object argValue : parameter.getValues()) {
                if (isHttpRequest(argValue)) {
                    httpRequest = argValue;
                }
            }

            if (httpRequest == null) {
                return;
            }

            // Any exception or NoClassDefFoundError turns tracing off in the shared ConfigCache,
            // so one failure stops HTTP client topology for all later calls, not only this one.
            setProfileExternalCall(parameter, activeObject, piExternalCall, httpRequest);
        } catch (NoClassDefFoundError | Exception e) {
            // 더는 시도하지 않도록 Off 시킨다.
            ConfigCache.put("trace_http_client", false);
            Logger.info("B019", e.getMessage());
        }
    }

    private void setProfileExternalCall(Parameter parameter,
                                        ActiveObject activeObject,
                                        PiExternalCall piExternalCall,
                                        Object httpRequest) {
        activeObject.externalCallType = httpProxy.getExternalCallType(parameter);
        activeObject.outgoingType = IncomingOutgoing.OUTGOING;
        Optional<URI> uriOptional = HttpClientTrace.getUri(httpRequest);
        // URI.getPort gives -1 when the URI has no explicit port, and that value is passed on
        // unchanged.
        uriOptional.ifPresent(uri ->
                updateActiveObjectOutgoingRemoteCallInfoStatus(activeObject,
                        uri.getHost(),
                        uri.getPort()));

        piExternalCall.referenceForTopology.put("type", KEYWORD);
        // Read back by the request-based createOutgoingRemoteCallHttpClient; without this entry
        // that method has no request to read.
        piExternalCall.referenceForTopology.put(HTTP_REQUEST, httpRequest);
        piExternalCall.xtype = activeObject.externalCallType;
        // Hashes whatever name the ActiveObject already holds, since this method does not set it;
        // renameExternalCallAndErrorCheck replaces it later.
        piExternalCall.namingHash = HashUtil.hash(activeObject.externalCallName);
        AgentText.addExternalCallName(
                piExternalCall.namingHash,
                activeObject.externalCallName);
    }

    /**
     * Needs setProfileExternalCall to have stored the request first. With no stored request the
     * URI and headers come back empty, no address is built, and setOutgoingRemoteCall changes
     * nothing.
     */
    public void createOutgoingRemoteCallHttpClient(PiExternalCall piExternalCall,
                                                   ActiveObject activeObject) {
        Object httpRequest = piExternalCall.referenceForTopology.get(HTTP_REQUEST);

        Optional<URI> uriOptional = HttpClientTrace.getUri(httpRequest);
        IpPort addressPortOrNull = null;
        if (uriOptional.isPresent()) {
            addressPortOrNull = new IpPort(uriOptional.get().getHost(), uriOptional.get().getPort());
        }

        // The header name comes from the topology_http_header_key setting; a missing header
        // becomes "", which setOutgoingRemoteCall treats as absent.
        String outgoingCrossAppCorrelationKey = getHeaderValueOfRequest(httpRequest,
                ConfigCache.getValue("topology_http_header_key"))
                .orElse("");
        String targetDomainId = getHeaderValueOfRequest(httpRequest, "X-DomainId").orElse("");
        String targetAgentId = getHeaderValueOfRequest(httpRequest, "X-AgentId").orElse("");

        setOutgoingRemoteCall(piExternalCall,
                activeObject.externalCallType,
                addressPortOrNull,
                outgoingCrossAppCorrelationKey,
                targetDomainId,
                targetAgentId);
    }

    /**
     * Same as the request-based variant, but the URI and headers come from the response object.
     */
    public void createOutgoingRemoteCallHttpClient(PiExternalCall piExternalCall,
                                                   Object response,
                                                   ActiveObject activeObject) {
        Optional<URI> uriOptional = HttpClientTrace.getUriFromResponse(response);
        IpPort addressPortOrNull = null;
        if (uriOptional.isPresent()) {
            addressPortOrNull = new IpPort(uriOptional.get().getHost(), uriOptional.get().getPort());
        }

        String outgoingCrossAppCorrelationKey = getHeaderValue(response,
                ConfigCache.getValue("topology_http_header_key"))
                .orElse("");
        String targetDomainId = getHeaderValue(response, "X-DomainId").orElse("");
        String targetAgentId = getHeaderValue(response, "X-AgentId").orElse("");

        setOutgoingRemoteCall(piExternalCall,
                activeObject.externalCallType,
                addressPortOrNull,
                outgoingCrossAppCorrelationKey,
                targetDomainId,
                targetAgentId);
    }

    /**
     * getStatusCode yields 0 when the status cannot be read, and isError counts 0 as no error.
     */
    public void renameExternalCallAndErrorCheck(PiExternalCall piExternalCall,
                                                Object response,
                                                ActiveObject activeObject) {
        Optional<URI> targetUri = HttpClientTrace.getUriFromResponse(response);

        renameExternalCallAndErrorCheck(targetUri, piExternalCall, getStatusCode(response), activeObject);
    }

    /**
     * These lookups are keyed by the receiver's runtime class, so the request and response helpers
     * share cache entries whenever the classes match.
     */
    private Method findHeadersOfRequestOrNull(Object obj) {
        return ExternalCallUtils.findFromCache(obj,
                "headers",
                new Class[]{});
    }

    private Method firstValueOfRequestOrNull(Object obj) {
        return ExternalCallUtils.findFromCache(obj,
                "firstValue",
                new Class[]{String.class});
    }

    private Method findHeadersMethodOrNull(Object obj) {
        return ExternalCallUtils.findFromCache(obj,
                "headers",
                new Class[]{});
    }

    private Method firstValueMethodOrNull(Object obj) {
        return ExternalCallUtils.findFromCache(obj,
                "firstValue",
                new Class[]{String.class});
    }

    private Method statusCodeOrNull(Object obj) {
        return ExternalCallUtils.findFromCache(obj,
                "statusCode",
                new Class[]{});
    }

    /**
     * Calls headers() and then firstValue(headerKey) on the result, returning the Optional that
     * firstValue gives. The header lookup is cached against the runtime class of the headers
     * object, not the request.
     */
    private Optional<String> getHeaderValueOfRequest(Object httpRequest, String headerKey) {
        if (httpRequest == null) {
            return Optional.empty();
        }

        try {
            Method headersMethod = findHeadersOfRequestOrNull(httpRequest);
            if (headersMethod != null) {
                Object headers = headersMethod.invoke(httpRequest);
                Method firstValueMethod = firstValueOfRequestOrNull(headers);
                if (firstValueMethod != null) {
                    return (Optional<String>) firstValueMethod.invoke(headers, headerKey);
                }
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            HttpClientTrace.logMessage(e);
        } catch (Exception e) {
            Logger.trace("B022", e);
        }

        return Optional.empty();
    }

    /**
     * Same two-step reflective read as getHeaderValueOfRequest, applied to a response.
     */
    private Optional<String> getHeaderValue(Object response, String headerKey) {
        if (response == null) {
            return Optional.empty();
        }

        try {
            Method headersMethod = findHeadersMethodOrNull(response);
            if (headersMethod != null) {
                Object headers = headersMethod.invoke(response);
                Method firstValueMethod = firstValueMethodOrNull(headers);
                if (firstValueMethod != null) {
                    return (Optional<String>) firstValueMethod.invoke(headers, headerKey);
                }
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            HttpClientTrace.logMessage(e);
        } catch (Exception e) {
            Logger.trace("B022", e);
        }

        return Optional.empty();
    }

    /**
     * Returns 0 for a null response, a missing statusCode method or any failure while calling it.
     */
    private int getStatusCode(Object response) {
        int statusCode;
        if (response == null) {
            return 0;
        }

        statusCode = 0;
        try {
            Method statusCodeMethod = statusCodeOrNull(response);
            if (statusCodeMethod != null) {
                // The reflective call returns a boxed Integer, which is unboxed here.
                statusCode = (Integer) statusCodeMethod.invoke(response);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            HttpClientTrace.logMessage(e);
        } catch (Exception e) {
            Logger.trace("B022", e);
        }

        return statusCode;
    }
}
