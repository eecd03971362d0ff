/*
 * Wraps an Apache HttpHost object by reflection so it can be rendered as a URI string without a
 * compile-time dependency on that library.
 */
package aries.runtime.tracer.apache;

import aries.base.Parameter;
import aries.base.util.ClassUtility;

import java.lang.reflect.Method;

public class ApacheHttpClientHost {
    private final Object httpHost;
    private final Method toUriMethod;

    public ApacheHttpClientHost(Object httpHost) {
        this.httpHost = httpHost;
        this.toUriMethod = ClassUtility.getMethodOrNull(httpHost.getClass(), "toURI");
    }

    public String toURI() {
        return ClassUtility.invoke(httpHost, toUriMethod, "");
    }

    public static boolean isAssignable(Object parameterValue) {
        // The check compares the exact runtime class name, so subclasses of HttpHost do not match.
        return parameterValue!=null && parameterValue.getClass().getName().equals("org.apache.http.HttpHost");
    }

    /**
     * Returns a wrapper for the first HttpHost among the parameter's values, or null when there is
     * none.
     */
    public static ApacheHttpClientHost of(Parameter parameter) {
        for (Object parameterValue : parameter.getValues()) {
            if (parameterValue != null && isAssignable(parameterValue)) {
                return new ApacheHttpClientHost(parameterValue);
            }
        }
        return null;
    }
}
