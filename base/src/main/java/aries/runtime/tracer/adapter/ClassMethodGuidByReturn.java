/*
 * Derives a GUID from the ordered parameters, or from a method's String return value.
 */
package aries.runtime.tracer.adapter;

import aries.base.ParameterWrapper;
import aries.runtime.IAdapterGuid;

public class ClassMethodGuidByReturn implements IAdapterGuid {

    @Override
    public String setGuidByParameter(String classMethod, ParameterWrapper pw) {
        return AdapterUtils.order(classMethod, pw);
    }

    @Override
    public String setGuidByReturn(String classMethod, Object ret) {
        if (ret instanceof String) {
            return (String) ret;
        }
        // Non-string or null returns fall back to classMethod.
        return classMethod;
    }

}
