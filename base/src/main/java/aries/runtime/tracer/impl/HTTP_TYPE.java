/*
 * HTTP client families the tracer distinguishes for header injection.
 */
package aries.runtime.tracer.impl;

public enum HTTP_TYPE {
	URL_CONNECTION, APACHE_HTTP, OK_HTTP, HTTP_CLIENT, REST_CLIENT;
}
