/*
 * Static helpers that read an Apache request's target and a response's status line by reflection.
 * getUriFromApacheHttpRequestOrNull wraps the request and picks a forwarded-style or a plain URI
 * view, depending on whether an x-forwarded-host header is present. Status reading resolves
 * getStatusLine on the response class and getStatusCode on the status-line class. Each resolved
 * method is cached in a shared concurrent map keyed by class name. Any failure yields null, and an
 * IllegalArgumentException or IllegalAccessException also empties both caches so the next call
 * looks the methods up again.
 */
package aries.runtime.tracer.apache;

import aries.base.log.Logger;
import aries.base.util.ClassUtility;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@code ApacheHttpClientTrace} class offers util function and variables for apache-
 * httpclient tracing.
 */
public class ApacheHttpClientTrace {
	/**
	 * Caches getStatusLine per response class name and is shared by all threads.
	 */
	private static final Map<Object, Method> GET_STATUS_LINE_OF_EACH_APACHE_HTTP_RESPONSE = new ConcurrentHashMap<Object, Method>();
	/**
	 * Caches getStatusCode per status-line class name and is shared by all threads.
	 */
	private static final Map<Object, Method> GET_STATUS_CODE_OF_EACH_STATUS_LINE = new ConcurrentHashMap<Object, Method>();

	private ApacheHttpClientTrace() {
		/* Util Class */
	}

	public static ApacheHttpClientURI getUriFromApacheHttpRequestOrNull(Object httpRequest, ApacheHttpClientHost httpHost) {
		if (httpRequest == null) {
			return null;
		}

		try {
			// Exceptions from reflection or from building the URI are logged at debug level, and
			// the caller then receives null.
			return getUriOrNull(httpRequest, httpHost);
		} catch (Exception e) {
			Logger.debug("B022", e);
			return null;
		}
	}

	private static ApacheHttpClientURI getUriOrNull(Object httpRequest, ApacheHttpClientHost httpHost) {
		ApacheHttpClientRequest request = new ApacheHttpClientRequest(httpRequest);
		if (isForwarding(request)) {
			return new ApacheHttpClientURIByForward(request, httpHost);
		} else {
			return new ApacheHttpClientURIByRequest(request, httpHost);
		}
	}

	private static boolean isForwarding(ApacheHttpClientRequest request) {
		return request.containsHeader("x-forwarded-host");
	}

	public static StatusLine getStatusLineFromApacheHttpResponseOrNull(Object httpResponse) {
		if (httpResponse == null) {
			return null;
		}

		try {
			Method getStatusLine = getStatusLineMethod(httpResponse.getClass());
			return getStatusLineOrNull(httpResponse, getStatusLine);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			clearStatusMethodCache();
		} catch (Exception e) {
			Logger.debug("B022", e);
		}

		return null;
	}

	private static StatusLine getStatusLineOrNull(Object httpResponse, Method getStatusLine)
			throws IllegalAccessException, InvocationTargetException {
		Object statusLineClassInstance = getStatusLine.invoke(httpResponse);

		Method getStatusCodeMethod = getStatusCodeMethod(statusLineClassInstance);
		Integer responseCode = ((Integer) getStatusCodeMethod.invoke(statusLineClassInstance));

		// The status text is the status line object's toString, stored together with its numeric
		// code.
		return new StatusLine(responseCode, statusLineClassInstance.toString());
	}

	private static Method getStatusCodeMethod(Object statusLine) {
		Class<?> statusLineClass = statusLine.getClass();
		// Two threads may both miss the cache and resolve the method. The later put simply
		// overwrites the entry with the same method.
		Method getStatusCode = GET_STATUS_CODE_OF_EACH_STATUS_LINE.get(statusLineClass.getName());
		if (getStatusCode != null) {
			return getStatusCode;
		}

		getStatusCode = ClassUtility.getDeclaredMethodOrNull(statusLineClass, "getStatusCode");
		synchronized (GET_STATUS_CODE_OF_EACH_STATUS_LINE) {
			GET_STATUS_CODE_OF_EACH_STATUS_LINE.put(statusLineClass.getName(), getStatusCode);
		}
		return getStatusCode;
	}

	private static Method getStatusLineMethod(Class<?> thisClass) {
		Method getStatusLine = GET_STATUS_LINE_OF_EACH_APACHE_HTTP_RESPONSE.get(thisClass.getName());
		if (getStatusLine != null) {
			return getStatusLine;
		}
		getStatusLine = ClassUtility.getDeclaredMethodOrNull(thisClass, "getStatusLine");
		synchronized (GET_STATUS_LINE_OF_EACH_APACHE_HTTP_RESPONSE) {
			GET_STATUS_LINE_OF_EACH_APACHE_HTTP_RESPONSE.put(thisClass.getName(), getStatusLine);
		}

		return getStatusLine;
	}

	private static void clearStatusMethodCache() {
		GET_STATUS_LINE_OF_EACH_APACHE_HTTP_RESPONSE.clear();
		GET_STATUS_CODE_OF_EACH_STATUS_LINE.clear();
	}

	/**
	 * Holds an immutable status code and status text taken from a response's status line.
	 */
	public static class StatusLine {
		private final String status;
		private final int statusCode;

		public StatusLine(Integer statusCode, String status) {
			this.statusCode = statusCode;
			this.status = status;
		}

		public String getStatus() {
			return status;
		}

		public int getStatusCode() {
			return statusCode;
		}
	}
}
