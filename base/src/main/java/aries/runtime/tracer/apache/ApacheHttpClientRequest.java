/*
 * Wraps an Apache request object by reflection. The constructor looks up three methods once from
 * the runtime class, and each accessor passes a default value to ClassUtility.invoke. getPath goes
 * through the request line, and getFirstHeader goes through the header wrapper.
 */
package aries.runtime.tracer.apache;

import aries.base.util.ClassUtility;

import java.lang.reflect.Method;

public class ApacheHttpClientRequest {
    private final Object httpRequest;
    private final Method containsHeader;
    private final Method getFirstHeader;
    private final Method requestLine;

    public ApacheHttpClientRequest(Object httpRequest) {
        this.httpRequest = httpRequest;
        this.containsHeader = ClassUtility.getMethodOrNull(httpRequest.getClass(), "containsHeader", String.class);
        this.getFirstHeader = ClassUtility.getMethodOrNull(httpRequest.getClass(), "getFirstHeader", String.class);
        this.requestLine = ClassUtility.getMethodOrNull(httpRequest.getClass(), "getRequestLine");
    }

    public String getPath() {
        // A null request line becomes an empty path in ApacheHttpClientRequestLine rather than an
        // exception here.
        return new ApacheHttpClientRequestLine(ClassUtility.invoke(httpRequest, requestLine, null)).getUri();
    }

    public boolean containsHeader(String headerName) {
        return ClassUtility.invoke(httpRequest, containsHeader, false, headerName);
    }

    public String getFirstHeader(String headerName) {
        return new ApacheHttpClientHeader(ClassUtility.invoke(httpRequest, getFirstHeader, "", headerName)).getValue();
    }
}
