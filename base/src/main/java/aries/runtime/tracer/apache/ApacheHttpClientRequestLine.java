/*
 * Reads the URI text from a request-line object by reflection and returns "" when the request line
 * is null.
 */
package aries.runtime.tracer.apache;

import aries.base.util.ClassUtility;

import java.lang.reflect.Method;

public class ApacheHttpClientRequestLine {
    private final Method getUriMethod;
    private final Object requestLine;

    public ApacheHttpClientRequestLine(Object requestLine) {
        this.getUriMethod = requestLine == null ? null : ClassUtility.getMethodOrNull(requestLine.getClass(), "getUri");
        this.requestLine = requestLine;
    }

    String getUri() {
        if (requestLine == null) {
            return "";
        }
        return ClassUtility.invoke(requestLine, getUriMethod, "");
    }
}
