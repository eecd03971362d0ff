/*
 * Wraps an HTTP header object by reflection and reads its value through a getValue method looked
 * up once in the constructor.
 */
package aries.runtime.tracer.apache;

import aries.base.util.ClassUtility;

import java.lang.reflect.Method;

public class ApacheHttpClientHeader {
    private final Object header;
    private final Method getValueMethod;

    public ApacheHttpClientHeader(Object header) {
        this.header = header;
        this.getValueMethod = ClassUtility.getMethodOrNull(header.getClass(), "getValue");
    }

    public String getValue() {
        return ClassUtility.invoke(header, getValueMethod, "");
    }
}
