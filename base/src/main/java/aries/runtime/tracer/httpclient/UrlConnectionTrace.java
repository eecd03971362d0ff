/*
 * Helpers for tracing HttpURLConnection calls: naming an external call by scheme, host and port,
 * and telling the request stage from the response stage by a type tag stored in the call's
 * topology map.
 */
package aries.runtime.tracer.httpclient;

import aries.lang.profile.PiExternalCall;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Optional;

public class UrlConnectionTrace {

	public static final String KEYWORD = "URL_CONNECTION";
	public static final String REQUEST = KEYWORD + "_REQUEST";
	public static final String RESPONSE = KEYWORD + "_RESPONSE";
	public static final String MESSAGE_HEADER = "sun.net.www.MessageHeader";

	private UrlConnectionTrace() {}

	public static Optional<URL> getURL(HttpURLConnection con) {
		if (con == null) {
			return Optional.empty();
		}
		return Optional.of(con.getURL());
	}

	public static String createAndGetExternalCallNameOrEmpty(Optional<URL> url) {
		if (!url.isPresent()) {
			return "";
		}

		StringBuilder plainName = new StringBuilder();
		url.ifPresent(u -> {
			plainName.append(u.getProtocol()).append("://").append(u.getHost());

			if (u.getPort() > 0) {
				plainName.append(":").append(u.getPort());
			}
		});

		return KEYWORD + " (url=" + plainName + ")";
	}

	/**
	 * Null calls and a missing type entry both count as not the request stage.
	 */
	public static boolean isRequestStage(PiExternalCall externalCall) {
		if (externalCall == null) {
			return false;
		}

		String type = (String) externalCall.referenceForTopology.get("type");
		if (type == null) {
			return false;
		}

		return type.equals(REQUEST);
	}
}
