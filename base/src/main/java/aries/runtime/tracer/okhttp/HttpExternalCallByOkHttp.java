/*
 * Records an outgoing OkHttp call on the profile's external-call entry, in two phases. Before the
 * call, configureTopologyUrlConnection picks the request object and marks the active object as
 * outgoing. It also records the external-call type, the host and port, and a hash of the
 * external-call name. After the response, it uses reflection to read the request URI, selected
 * headers and the status code from the response. It passes these to the inherited
 * setOutgoingRemoteCall and renameExternalCallAndErrorCheck. Reflective methods are looked up
 * through ExternalCallUtils.findFromCache, and lookup or invoke failures are logged rather than
 * thrown.
 */
package aries.runtime.tracer.okhttp;

import aries.base.Parameter;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.tracer.AgentText;
import aries.base.util.ClassUtility;
import aries.enums.IncomingOutgoing;
import aries.lang.profile.IpPort;
import aries.lang.profile.PiExternalCall;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.externalcall.ExternalCallUtils;
import aries.runtime.tracer.externalcall.HttpExternalCall;
import aries.runtime.tracer.httpclient.HttpProxy;
import aries.util.HashUtil;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.Optional;

public class HttpExternalCallByOkHttp extends HttpExternalCall {

    public static final String KEYWORD = "OKHTTP ";
    private static final String INFO = "OKHTTP_INFO";
    /**
     * Supplies the external-call type for the current parameter in setProfileExternalCall.
     */
    private final HttpProxy httpProxy;

    public HttpExternalCallByOkHttp(HttpProxy httpProxy) {
        super(KEYWORD,INFO);
        this.httpProxy = httpProxy;
    }

    public void configureTopologyUrlConnection(String fullDescriptor, Parameter parameter, ActiveObject activeObject, PiExternalCall externalCall) {
        tryToConfigureTopology(fullDescriptor, parameter, activeObject, externalCall);
    }

    private void tryToConfigureTopology(String fullDescriptor, Parameter parameter, ActiveObject activeObject, PiExternalCall externalCall) {
        try {
            Object request = originalRequest(fullDescriptor, parameter);
            // originalRequest returns null only when the descriptor itself is null, because every
            // other path returns either the descriptor or the field value.
            if (request == null) {
                return;
            }
            setProfileExternalCall(parameter, activeObject, externalCall, request);
        } catch (NoClassDefFoundError | Exception e) {
            Logger.info("B019", e.getMessage());
        }
    }

    private Object originalRequest(String name, Parameter parameter) {
        // For a descriptor containing "RealCall", the request is read from the receiver's
        // originalRequest field. Otherwise, or when that field is null, the descriptor string
        // itself is passed on as the request.
        if (name != null && name.contains("RealCall")) {
            Object okHttpRequest = ClassUtility.getDeclaredFieldValue(parameter.getThis(), "originalRequest");
            if (okHttpRequest == null) {
                return name;
            }
            return okHttpRequest;
        }
        return name;
    }

    private void setProfileExternalCall(Parameter parameter, ActiveObject activeObject, PiExternalCall externalCall, Object httpRequest) {
        activeObject.externalCallType = httpProxy.getExternalCallType(parameter);
        activeObject.outgoingType = IncomingOutgoing.OUTGOING;

        Optional<URI> uri = OkHttpTrace.getUri(httpRequest);
        // Host and port are recorded only when a URI could be resolved. URI.getPort returns -1
        // when the URI carries no explicit port.
        uri.ifPresent(value -> updateActiveObjectOutgoingRemoteCallInfoStatus(activeObject, value.getHost(), value.getPort()));
        externalCall.referenceForTopology.put("type", KEYWORD);
        externalCall.xtype = activeObject.externalCallType;
        // The hash and the name are registered together in AgentText, so the hash stored on the
        // external call can be mapped back to its name.
        externalCall.namingHash = HashUtil.hash(activeObject.externalCallName);
        AgentText.addExternalCallName(externalCall.namingHash, activeObject.externalCallName);
    }

    public void createOutgoingRemoteCallHttpClient(PiExternalCall externalCall, Object response, ActiveObject activeObject) {
        Optional<URI> uri = OkHttpTrace.getUriFromResponse(response);
        // Stays null when the response yields no URI, and setOutgoingRemoteCall then receives no
        // address.
        IpPort addressPortOrNull = null;
        if (uri.isPresent()) {
            addressPortOrNull = new IpPort(uri.get().getHost(), uri.get().getPort());
        }
        // The header name for this value comes from the topology_http_header_key setting. A
        // missing value becomes an empty string, as with the two headers below.
        String key = (String) getHeaderValue(response, ConfigCache.getValue("topology_http_header_key")).orElse("");
        String domainId = (String) getHeaderValue(response, "X-DomainId").orElse("");
        String agentId = (String) getHeaderValue(response, "X-AgentId").orElse("");

        setOutgoingRemoteCall(externalCall, activeObject.externalCallType, addressPortOrNull, key, domainId, agentId);
    }

    public void renameExternalCallAndErrorCheck(PiExternalCall externalCall, Object response, ActiveObject activeObject) {
        Optional<URI> uri = OkHttpTrace.getUriFromResponse(response);
        // The status code is 0 when the response is null or its code cannot be read.
        renameExternalCallAndErrorCheck(uri, externalCall, getStatusCode(response), activeObject);
    }

    private Method findHeadersMethodOrNull(Object obj) {
        return ExternalCallUtils.findFromCache(obj, "headers", new Class[0]);
    }

    private Method firstValueMethodOrNull(Object obj) {
        return ExternalCallUtils.findFromCache(obj, "get", new Class[]{String.class});
    }

    private Method statusCodeOrNull(Object obj) {
        return ExternalCallUtils.findFromCache(obj, "code", new Class[0]);
    }

    /**
     * Calls headers() on the response and then get(key) on the returned headers object. It returns
     * empty for a null response, a missing method, or any exception during reflection.
     */
    private Optional<String> getHeaderValue(Object response, String key) {
        if (response == null) {
            return Optional.empty();
        }
        try {
            Method headersMethodOrNull = findHeadersMethodOrNull(response);
            if (headersMethodOrNull == null) {
                return Optional.empty();
            }
            Object httpHeaders = headersMethodOrNull.invoke(response);
            Method firstValueMethodOrNull = firstValueMethodOrNull(httpHeaders);
            if (firstValueMethodOrNull != null) {
                String result = (String) firstValueMethodOrNull.invoke(httpHeaders, key);
                return Optional.of(result);
            }
        } catch (Exception exception) {
            Logger.trace("B022", exception);
        }
        return Optional.empty();
    }

    /**
     * Calls code() on the response reflectively and falls back to 0 for a null response, a missing
     * method, or a failed invoke.
     */
    private int getStatusCode(Object httpResponse) {
        if (httpResponse == null) {
            return 0;
        }
        int statusCodeOrZero = 0;
        try {
            Method statusCodeOrNull = statusCodeOrNull(httpResponse);
            if (statusCodeOrNull != null) {
                statusCodeOrZero = (int) statusCodeOrNull.invoke(httpResponse);
            }
        } catch (Exception exception) {
            Logger.trace("B022", exception);
        }
        return statusCodeOrZero;
    }

}
