/*
 * Tags an outgoing HTTP request so the receiving side can link it to this transaction. setHeader
 * draws a fresh id, records it with this agent's domain and agent ids on the ActiveObject, then
 * writes them as headers through a setter found by reflection for the client type.
 * setHeaderMethodOrNull and clearSetMethodCache share the ExternalCallUtils method cache.
 * getExternalCallType(Parameter) classifies the call as HTTP or HTTPS from the receiver's text.
 */
package aries.runtime.tracer.httpclient;

import aries.base.ClassFileVersion;
import aries.base.JavaVersion;
import aries.base.Parameter;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.core.RemoteCallTypeDef;
import aries.enums.IncomingOutgoing;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.externalcall.ExternalCallUtils;
import aries.runtime.tracer.impl.HTTP_TYPE;
import aries.util.IdGen;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HttpProxy {

	/**
	 * Returns the generated key even when no header could be written, so callers always get an id.
	 * REST_CLIENT, or any type without a setter, leaves the outgoing fields set but adds no
	 * headers.
	 */
	public String setHeader(Object target, ActiveObject obj, HTTP_TYPE type) {

		long httpKey = IdGen.nextLong();
		String key = String.valueOf(httpKey);

		try {
			obj.outgoingType = IncomingOutgoing.OUTGOING;
			obj.outgoingKey = httpKey;
			obj.outgoingSid = ConfigCache.getShort("domain_id");
			obj.outgoingAgentId = ConfigCache.getInt("agent_id");

			Method setHeaderMethod = setHeaderMethodOrNull(target, type);

			if (setHeaderMethod != null) {
				setHeaderMethod.invoke(target, ConfigCache.getValue("topology_http_header_key"), key);
				setHeaderMethod.invoke(target, "X-DomainId", String.valueOf(obj.outgoingSid));
				setHeaderMethod.invoke(target, "X-AgentId", String.valueOf(obj.outgoingAgentId));
				if (obj.guid != null) {
					// The guid header needs both a guid on the object and the config switch.
					if (ConfigCache.getBoolean("send_guid_using_http_header")) {
						setHeaderMethod.invoke(target, ConfigCache.getValue("guid_http_header_key"), obj.guid);
					}
				}
			}

		} catch (IllegalAccessException | InvocationTargetException e) {
			// A failed reflective call empties the shared cache so the next request looks the
			// setter up again.
			clearSetMethodCache(type);
			if (JavaVersion.isGreaterThan(ClassFileVersion.JAVA_V11)) {
				HttpClientTrace.logMessage(e);
			}
		} catch (Exception e) {
			Logger.trace("B022", e);
		}

		return key;
	}

	/**
	 * Each client type maps to its own two-String header method: setHeader, set, or addHeader.
	 */
	private Method setHeaderMethodOrNull(Object httpClient, HTTP_TYPE type) {
		if (type == HTTP_TYPE.APACHE_HTTP) {
			return ExternalCallUtils.findFromCache(httpClient, "setHeader", new Class[] { String.class, String.class });
		}
		if (type == HTTP_TYPE.URL_CONNECTION) {
			return ExternalCallUtils.findFromCache(httpClient, "set", new Class[] { String.class, String.class });
		}
		if (type == HTTP_TYPE.HTTP_CLIENT) {
			return ExternalCallUtils.findFromCache(httpClient, "setHeader", new Class[] { String.class, String.class });
		}
		if (type == HTTP_TYPE.OK_HTTP) {
			return ExternalCallUtils.findFromCache(httpClient, "addHeader", new Class[] { String.class, String.class });
		}
		return null;
	}

	private void clearSetMethodCache(HTTP_TYPE type) {
		ExternalCallUtils.clear();
		Logger.debug("B022", "clear set method cache by reflection(type=" + type.name() + ")");
	}

	private String getProtocolOf(Parameter p) {
		if (p.getThis() == null) {
			return "http";
		}

		String urlInfo = p.getThis().toString();
		if (urlInfo != null && urlInfo.toLowerCase().contains("https://")) {
			return "https";
		}

		return "http";
	}

	// external call type codes: 12 for http, 18 for https
	private byte getExternalCallType(String protocol) {
		// Only the exact string "http" yields HTTP; any other protocol value maps to HTTPS.
		return "http".equals(protocol) ? RemoteCallTypeDef.HTTP : RemoteCallTypeDef.HTTPS;
	}

	public byte getExternalCallType(Parameter p) {
		return getExternalCallType(getProtocolOf(p));
	}

}
