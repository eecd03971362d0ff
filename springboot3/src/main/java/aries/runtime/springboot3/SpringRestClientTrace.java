/*
 * Instruments outgoing calls made with Spring's RestClient so the tracer can link caller and
 * callee. start tags the request with a new outgoing key, the domain and agent ids, and optionally
 * the guid as HTTP headers, and records them on the current active object. naming turns the target
 * URI into the external call name and an HTTP or HTTPS type. end reads the response spec's private
 * request and response fields by reflection, builds the remote call link from the callee's echoed
 * headers, renames the call, flags 4xx/5xx statuses and adds a profile line. end relies on the
 * call type set during naming, and each hook does nothing when the meter has no active object.
 */
package aries.runtime.springboot3;

import aries.base.Parameter;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.profile.ISpringBoot3;
import aries.base.tracer.AgentText;
import aries.base.util.ClassUtility;
import aries.core.RemoteCallTypeDef;
import aries.enums.IncomingOutgoing;
import aries.lang.profile.IpPort;
import aries.lang.profile.OutgoingRemoteCallInfoStatus;
import aries.lang.profile.PiExternalCall;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectErrorRaiser;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.ProfileUtil;
import aries.util.HashUtil;
import aries.util.IdGen;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.RestClient;

public class SpringRestClientTrace implements ISpringBoot3 {
    /**
     * The trailing space is deliberate: the same prefix gives error texts such as
     * "SPRING_REST_CLIENT 503" and names such as "SPRING_REST_CLIENT (url=...)".
     */
    public static final String KEYWORD = "SPRING_REST_CLIENT ";
    private static final String INFO = "SPRING_REST_CLIENT_INFO";
    /**
     * Static and synchronized, so every instance and thread shares one reflective lookup per
     * "className.fieldName" key.
     */
    private static final Map<String, Field> FIELD_CACHE = Collections.synchronizedMap(new LinkedHashMap<String, Field>(4));

    private final ActiveObjectMeter activeObjectMeter;

    public SpringRestClientTrace() {
        this.activeObjectMeter = ActiveObjectMeter.getInstance();
    }

    @Override
    public Object start(int hash, String fullDescriptor, Parameter parameter) {
        // Without an active object no headers are added and no ids are recorded.
        final ActiveObject activeObject = this.activeObjectMeter.getOrNull();
        if (activeObject == null) { return null; }

        final Object request = parameter.getThis();
        // Only a RequestBodyUriSpec receiver is tagged; any other receiver passes through
        // untouched, and start returns null either way.
        if ((request instanceof RestClient.RequestBodyUriSpec)) {
            final RestClient.RequestBodyUriSpec requestBodyUriSpec = (RestClient.RequestBodyUriSpec) request;

            // A fresh id per call; the same number is stored on the active object and sent as the
            // header value, so the callee can echo it back.
            final long outgoingKey = IdGen.nextLong();
            final String key = String.valueOf(outgoingKey);
            activeObject.outgoingType = IncomingOutgoing.OUTGOING;
            activeObject.outgoingKey = (outgoingKey);
            activeObject.outgoingSid = (ConfigCache.getShort("domain_id"));
            activeObject.outgoingAgentId = (ConfigCache.getInt("agent_id"));

            // Propagate the trace identifiers to the callee through request headers.
            requestBodyUriSpec.header(ConfigCache.getValue("topology_http_header_key"), new String[]{key});
            requestBodyUriSpec.header("X-DomainId", new String[]{String.valueOf(activeObject.outgoingSid)});
            requestBodyUriSpec.header("X-AgentId", new String[]{String.valueOf(activeObject.outgoingAgentId)});
            // The guid header needs both a guid on the active object and the
            // send_guid_using_http_header setting.
            if (activeObject.guid != null && ConfigCache.getBoolean("send_guid_using_http_header")) {
                requestBodyUriSpec.header(ConfigCache.getValue("guid_http_header_key"), new String[]{activeObject.guid});
            }
        }

        return null;
    }

    @Override
    public String naming(int hash, String fullDescriptor, Object returnValue) {
        final ActiveObject activeObject = this.activeObjectMeter.getOrNull();
        if (activeObject == null) { return null; }

        // Only a URI return value updates the name and address; for anything else the lines below
        // still hash whatever externalCallName already holds.
        final Optional<URI> uri = this.getUri(returnValue);
        uri.ifPresent(value -> {
            this.updateActiveObjectNaming(activeObject, value);
            // getPort returns -1 when the URI has no explicit port, and that value is passed on
            // unchanged.
            updateActiveObjectOutgoingRemoteCallInfoStatus(activeObject, value.getHost(), value.getPort());
        });

        PiExternalCall externalCall = activeObject.externalCall;
        externalCall.xtype = activeObject.externalCallType;
        externalCall.namingHash = HashUtil.hash(activeObject.externalCallName);
        AgentText.addExternalCallName(HashUtil.hash(activeObject.externalCallName), activeObject.externalCallName);

        return returnValue.toString();
    }

    private void updateActiveObjectNaming(ActiveObject activeObject, URI uri) {
        activeObject.externalCallName = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
        // The type is read back from the name just built, so it follows the URI scheme.
        activeObject.externalCallType = parseRemoteCallType(activeObject.externalCallName);
        activeObject.externalCallNameChanged = true;
    }

    @Override
    public void end(Object returnValue, Object stat, Throwable throwable) {
        final ActiveObject activeObject = this.activeObjectMeter.getOrNull();
        if (activeObject == null) { return; }

        // The return value is the RestClient response spec; the throwable is not used here.
        this.createOutgoingRemoteCall(activeObject.externalCall, returnValue, activeObject);
    }

    private Optional<URI> getUriFromResponse(Object response) {
        if ((response instanceof RestClient.ResponseSpec)) {
            // The field is found by name on the runtime class; if it is absent or unreadable,
            // clientRequest is null and the URI stays empty.
            final Object clientRequest = ClassUtility.getFieldValueOrNull(response, this.findFromCache(response, "clientRequest"));
            if ((clientRequest instanceof HttpRequest)) {
                final HttpRequest req = (HttpRequest) clientRequest;
                return Optional.of(req.getURI());
            }
        }
        return Optional.empty();
    }

    private Optional<ClientHttpResponse> getResponseFromResponse(Object response) {
        if ((response instanceof RestClient.ResponseSpec)) {
            final Object clientResponse = ClassUtility.getFieldValueOrNull(response, this.findFromCache(response, "clientResponse"));
            if ((clientResponse instanceof ClientHttpResponse)) {
                final ClientHttpResponse res = (ClientHttpResponse) clientResponse;
                return Optional.of(res);
            }
        }
        return Optional.empty();
    }

    private void createOutgoingRemoteCall(PiExternalCall externalCall, Object response, ActiveObject activeObject) {
        final Optional<ClientHttpResponse> clientHttpResponse = this.getResponseFromResponse(response);
        // When the client response field can't be read, no remote call info, rename, error check
        // or profile line is produced.
        clientHttpResponse.ifPresent(res -> {
            final Optional<URI> uri = this.getUriFromResponse(response);
            IpPort addressPortOrNull = null;

            if (uri.isPresent()) {
                addressPortOrNull = new IpPort(uri.get().getHost(), uri.get().getPort());
            }

            // The callee is expected to echo the caller's identifiers as response headers; any
            // header that is missing yields null.
            final String key = res.getHeaders().getFirst(ConfigCache.getValue("topology_http_header_key"));
            final String domainId = res.getHeaders().getFirst("X-DomainId");
            final String agentId = res.getHeaders().getFirst("X-AgentId");

            // externalCallType comes from the naming step, so it reflects the scheme seen there.
            this.setOutgoingRemoteCall(externalCall, activeObject.externalCallType, addressPortOrNull, key, domainId, agentId);
            this.renameExternalCallAndErrorCheck(externalCall, uri.orElse(null), this.getStatusCode(res), activeObject);
        });
    }

    /**
     * Only reorders the arguments for the overload below.
     */
    private void renameExternalCallAndErrorCheck(PiExternalCall externalCall, URI uri, int statusCode, ActiveObject activeObject) {
        this.renameExternalCallAndErrorCheck(uri, externalCall, statusCode, activeObject);
    }

    private void renameExternalCallAndErrorCheck(URI uri, PiExternalCall externalCall, int statusCode, ActiveObject activeObject) {
        final Optional<String> externalCallName = this.createAndGetExternalCallName(uri, KEYWORD);
        externalCallName.ifPresent(value -> {
            activeObject.externalCallName = value;
            externalCall.namingHash = HashUtil.hash(activeObject.externalCallName);
            AgentText.addExternalCallName(externalCall.namingHash, activeObject.externalCallName);
        });

        // Only statuses from 400 to 599 count; a 0 from a failed status read is not an error.
        if (this.isError(statusCode)) {
            ActiveObjectErrorRaiser.raiseEventOrProfileWhenOccur(activeObject, (short) 1014, KEYWORD + statusCode, ConfigCache.getBoolean("enable_externalcall_exception_event"));
            externalCall.errTextKey = 1;
        }

        final String message = String.format("%s (url=%s, statusCode=%d)", INFO, uri != null ? uri.toString() : "Unknown", statusCode);
        ProfileUtil.addProfile(message);
    }

    private Optional<String> createAndGetExternalCallName(URI uri, String prefix) {
        if (uri == null) { return Optional.empty(); }

        final StringBuilder name = new StringBuilder();
        name.append(uri.getScheme()).append("://").append(uri.getHost());
        if (uri.getPort() > 0) {
            name.append(":").append(uri.getPort());
        }

        return Optional.of(prefix + "(url=" + name + ")");
    }

    private int getStatusCode(ClientHttpResponse response) {
        // 0 stands for "no status", both for a null response and when reading the status throws;
        // the failure is logged at trace level.
        if (response == null) { return 0; }
        try {
            return response.getStatusCode().value();
        } catch (Exception e) {
            Logger.trace("B022", e);
            return 0;
        }
    }

    private boolean isError(int statusCode) {
        return statusCode > 399 && statusCode < 600;
    }

    private void setOutgoingRemoteCall(PiExternalCall externalCall, byte externalCallTypeHttpOrHttps, IpPort addressPortOrNull, String key, String domainId, String agentId) {
        // All three echoed ids must be non-null and non-empty to build a full link; with only an
        // address the link carries zero ids, and with neither the existing info is left as it was.
        if ((key != null) && (domainId != null) && (agentId != null) && (!key.isEmpty()) && (!domainId.isEmpty()) && (!agentId.isEmpty())) {
            externalCall.outgoingRemoteCallInfo = 
                OutgoingRemoteCallInfoStatus.createRemoteCallKeyConnectible(externalCallTypeHttpOrHttps, Long.parseLong(key), Short.parseShort(domainId), Integer.parseInt(agentId), addressPortOrNull);
        } else if (addressPortOrNull != null) {
            externalCall.outgoingRemoteCallInfo = 
                OutgoingRemoteCallInfoStatus.createRemoteCallKeyConnectible(externalCallTypeHttpOrHttps, 0, (short) 0, 0, addressPortOrNull);
        }
    }

    private Optional<URI> getUri(Object uri) {
        if ((uri instanceof URI)) {
            return Optional.of((URI) uri);
        }
        return Optional.empty();
    }

    private void updateActiveObjectOutgoingRemoteCallInfoStatus(ActiveObject activeObject, String address, int port) {
        // Zero ids mark a link known only by address, since the callee's identifiers are not
        // available until the response arrives.
        activeObject.outgoingRemoteCallInfoStatusOrNull = 
            OutgoingRemoteCallInfoStatus.createRemoteCallKeyConnectible(activeObject.externalCallType, 0, (short) 0, 0, new IpPort(address, port));
    }

    private byte parseRemoteCallType(String value) {
        // A null value or any value not starting with "https" is classed as HTTP.
        if ((value != null) && value.startsWith("https")) {
            return RemoteCallTypeDef.HTTPS;
        }
        return RemoteCallTypeDef.HTTP;
    }

    private Field findFromCache(Object obj, String name) {
        final String key = obj.getClass().getName() + "." + name;
        // A failed lookup stores null, so it is repeated on every call for that key.
        if (FIELD_CACHE.get(key) != null) { return FIELD_CACHE.get(key); }
        FIELD_CACHE.put(key, ClassUtility.getDeclaredFieldOrNull(obj.getClass(), name));
        return FIELD_CACHE.get(key);
    }
}
