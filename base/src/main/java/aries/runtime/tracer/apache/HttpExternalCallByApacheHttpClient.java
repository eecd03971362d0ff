/*
 * Traces external HTTP calls made through the Apache HTTP client, with every access to client
 * objects done by reflection. Before the call, configureTopologyApacheHttpAndOthers finds the
 * HttpHost and request arguments, injects the topology header through HttpProxy, and stores both
 * objects in the profile's referenceForTopology map. After the call,
 * createOutgoingRemoteCallApacheHttp builds the outgoing remote-call info from the response
 * headers, or falls back to the header key that was sent. renameExternalCall names the call from
 * the stored request and host, then records the error status and a profile line.
 */
package aries.runtime.tracer.apache;

import aries.base.Parameter;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.tracer.AgentText;
import aries.base.util.ClassUtility;
import aries.core.RemoteCallTypeDef;
import aries.lang.profile.IpPort;
import aries.lang.profile.OutgoingRemoteCallInfoStatus;
import aries.lang.profile.PiExternalCall;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectErrorRaiser;
import aries.runtime.tracer.ProfileUtil;
import aries.runtime.tracer.externalcall.HttpExternalCall;
import aries.runtime.tracer.httpclient.HttpProxy;
import aries.runtime.tracer.impl.HTTP_TYPE;
import aries.util.HashUtil;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * {@code HttpExternalCallByApacheHttpClient} class for external call api
 * information
 */
public class HttpExternalCallByApacheHttpClient extends HttpExternalCall {
	public static final String KEYWORD = "APACHE_HTTP_CLIENT ";
	public static final String INFO = "APACHE_HTTP_CLIENT_INFO";
	private static final String APACHE_HTTP_REQUEST = "apacheHttpRequest";
	private static final String APACHE_HTTP_HOST = "apacheHttpHost";
	private final HttpProxy httpProxy;
	/**
	 * Holds the key returned by setHeader for the most recent configured call. The outgoing-call
	 * methods parse it as a long, so configuration must run first.
	 */
	private String sendTopologyHttpHeaderKey = null;

	public HttpExternalCallByApacheHttpClient(HttpProxy httpProxy) {
		super(KEYWORD, INFO);
		this.httpProxy = httpProxy;
	}

	public void configureTopologyApacheHttpAndOthers(Parameter parameter, ActiveObject activeObject, PiExternalCall profile) {
		ApacheHttpClientHost httpHost = ApacheHttpClientHost.of(parameter);
		if (httpHost == null) {
			return;
		}

		// The type stays CUSTOM when no argument is an accepted Apache request.
		activeObject.externalCallType = RemoteCallTypeDef.CUSTOM;
		profile.referenceForTopology.put(APACHE_HTTP_HOST, httpHost);

		// Only the first accepted request argument is used; the loop breaks after handling it.
		for (Object parameterValue : parameter.getValues()) {
			if (parameterValue == null || !ApacheHttpClientUriRequest.acceptable(parameterValue)) {
				continue;
			}

			this.sendTopologyHttpHeaderKey = this.httpProxy.setHeader(parameterValue, activeObject, HTTP_TYPE.APACHE_HTTP);
			profile.referenceForTopology.put(APACHE_HTTP_REQUEST, parameterValue);
			profile.referenceForTopology.put("type", KEYWORD);

			ApacheHttpClientURI uriOrNull = ApacheHttpClientTrace
					.getUriFromApacheHttpRequestOrNull(parameterValue, httpHost);
			activeObject.externalCallType = getExternalCallType(uriOrNull);

			if (uriOrNull != null) {
				updateActiveObjectOutgoingRemoteCallInfoStatus(activeObject, uriOrNull.getHost(), uriOrNull.getPort());
			}
			break;
		}

	}

	private byte getExternalCallType(ApacheHttpClientURI uriOrNull) {
		if (uriOrNull != null && uriOrNull.isSecure()) {
			return RemoteCallTypeDef.HTTPS;
		} else {
			return RemoteCallTypeDef.HTTP;
		}
	}

	private String getValueFromApacheHttpResponseOrNull(Object httpResponse, String targetHeaderName) {
		try {
			Method getFirstHeaderMethod = ClassUtility.getMethodOrNull(httpResponse.getClass(), "getFirstHeader",
					String.class);
			// Both methods are looked up anew on every call. Any reflection failure is logged at
			// info level with "B022" and gives null.
			Object targetHeader = getFirstHeaderMethod.invoke(httpResponse, targetHeaderName);
			if (targetHeader == null) {
				return null;
			}

			Method getValueMethod = ClassUtility.getMethodOrNull(targetHeader.getClass(), "getValue");
			return (String) getValueMethod.invoke(targetHeader);
		} catch (Exception e) {
			Logger.info("B022", e);
			return null;
		}
	}

	private OutgoingRemoteCallInfoStatus createOutgoingRemoteCallInfoStatusApacheHttp(byte externalCallType,
			Object returnValue, String topologyHttpHeaderKey, PiExternalCall profileExternalCall) {
		String tid = getValueFromApacheHttpResponseOrNull(returnValue, topologyHttpHeaderKey);
		String domain = getValueFromApacheHttpResponseOrNull(returnValue, "X-DomainId");
		String agent = getValueFromApacheHttpResponseOrNull(returnValue, "X-AgentId");

		// All three response headers must be present to build a connectible key with the
		// transaction, domain and agent ids. These are parsed as long, short and int, and
		// non-numeric text throws NumberFormatException.
		if (tid != null && domain != null && agent != null) {
			Map<String, Object> referenceMap = profileExternalCall.referenceForTopology;
			ApacheHttpClientURI uriOrNull = ApacheHttpClientTrace.getUriFromApacheHttpRequestOrNull(
					referenceMap.get(APACHE_HTTP_REQUEST), (ApacheHttpClientHost) referenceMap.get(APACHE_HTTP_HOST));
			IpPort ipPortOrNull = null;
			if (uriOrNull != null) {
				ipPortOrNull = new IpPort(uriOrNull.getHost(), uriOrNull.getPort());
			}

			return OutgoingRemoteCallInfoStatus.createRemoteCallKeyConnectible(externalCallType, Long.parseLong(tid),
					Short.parseShort(domain), Integer.parseInt(agent), ipPortOrNull);
		} else {
			// Without those headers, the key sent in the outgoing request header is used instead.
			return OutgoingRemoteCallInfoStatus.createRemoteCallKeyConnectible(externalCallType,
					Long.parseLong(this.sendTopologyHttpHeaderKey));
		}
	}

	public void createOutgoingRemoteCallApacheHttp(ActiveObject activeObject, Object returnValue,
			PiExternalCall profileExternalCall) {
		// A null return value still records an outgoing key, built from the header that was sent.
		if (returnValue == null) {
			profileExternalCall.outgoingRemoteCallInfo = OutgoingRemoteCallInfoStatus
					.createRemoteCallKeyConnectible(activeObject.externalCallType,
							Long.parseLong(this.sendTopologyHttpHeaderKey));
			return;
		}

		String topologyHttpHeaderKey = ConfigCache.getValue("topology_http_header_key");
		Class<?> returnValueClass = returnValue.getClass();
		// Responses of unrecognised classes, or an empty configured header key, leave
		// outgoingRemoteCallInfo unchanged.
		if (ApacheHttpClientResponse.acceptable(returnValueClass) && !topologyHttpHeaderKey.isEmpty()) {
			profileExternalCall.outgoingRemoteCallInfo = createOutgoingRemoteCallInfoStatusApacheHttp(
					activeObject.externalCallType, returnValue, topologyHttpHeaderKey, profileExternalCall);
		}
	}

	public void renameExternalCall(PiExternalCall profileExternalCall, ActiveObject activeObject, Object returnValue) {
		Object apacheHttpRequest = profileExternalCall.referenceForTopology.get(APACHE_HTTP_REQUEST);
		ApacheHttpClientURI uri = ApacheHttpClientTrace.getUriFromApacheHttpRequestOrNull(apacheHttpRequest,
				(ApacheHttpClientHost)profileExternalCall.referenceForTopology.get(APACHE_HTTP_HOST));

		// The query string is dropped from the name. For example, a plain request path
		// "/items?id=3" gives "APACHE_HTTP_CLIENT (url=/items)", and a null URI gives "url=".
		activeObject.externalCallName = KEYWORD + "(url=" + removeQueryParameter(uri, true) + ")";
		// The name's hash is used as the naming key, and the text is registered under that hash.
		profileExternalCall.namingHash = HashUtil.hash(activeObject.externalCallName);
		AgentText.addExternalCallName(profileExternalCall.namingHash, activeObject.externalCallName);

		errorCheckApacheHttpClient(profileExternalCall, activeObject, returnValue, uri);
	}

	private void errorCheckApacheHttpClient(PiExternalCall profileExternalCall, ActiveObject activeObject,
			Object returnValue, ApacheHttpClientURI uri) {
		ApacheHttpClientTrace.StatusLine statusLine = ApacheHttpClientTrace
				.getStatusLineFromApacheHttpResponseOrNull(returnValue);
		// When isError accepts the status code, event code 1014 is raised with the status text,
		// and the profile's error text key is set to 1.
		if (statusLine != null && isError(statusLine.getStatusCode())) {
			ActiveObjectErrorRaiser.raiseEventOrProfileWhenOccur(activeObject, (short) 1014,
					KEYWORD + statusLine.getStatus(),
					ConfigCache.getBoolean("enable_externalcall_exception_event"));
			profileExternalCall.errTextKey = 1;
		}

		// The profile line keeps the full URL including its query, and has an empty response when
		// no status line could be read.
		StringBuilder sb = new StringBuilder(INFO).append("(url=").append(removeQueryParameter(uri, false))
				.append(", response=").append((statusLine != null ? statusLine.getStatus() : "")).append(")");
		ProfileUtil.addProfile(sb.toString());
	}


	private String removeQueryParameter(ApacheHttpClientURI uri, boolean removeQueryParameter) {
		return uri != null ? removeQueryParameter(uri.toString(), removeQueryParameter) : "";
	}

	private String removeQueryParameter(String uri, boolean removeQueryParameter) {
		// Cuts at the first '?', so "/a?b=1?c" becomes "/a".
		if (removeQueryParameter && uri != null && uri.contains("?")) {
			return uri.substring(0, uri.indexOf("?"));
		} else {
			return uri;
		}
	}
}
