/*
 * Default service naming: the request URI for aries.base.HttpServletRequest objects, the ordered
 * parameters for parameter-based naming, a String return value for return-based renaming, and '+'
 * joins for appended names.
 */
package aries.runtime.tracer.adapter;

import aries.base.HttpServletRequest;
import aries.base.ParameterWrapper;
import aries.runtime.IAdapterServiceName;

public class DefaultServiceName implements IAdapterServiceName {

    @Override
    public String getHttpServiceName(Object serviceObj) {
        if (serviceObj instanceof HttpServletRequest) {
            HttpServletRequest hsr = (HttpServletRequest) serviceObj;
            return hsr.getRequestURI();
        }
        // Any other object yields null.
        return null;
    }

    @Override
    public String getServiceName(String classMethod, ParameterWrapper pw) {
        return AdapterUtils.order(classMethod, pw);
    }

    @Override
    public String changeServiceName(String classMethod, ParameterWrapper pw) {
        return AdapterUtils.order(classMethod, pw);
    }

    @Override
    public String changeServiceName(String classMethod, Object ret) {
        if (ret instanceof String) {
            return (String) ret;
        }
        // Non-string or null returns keep classMethod.
        return classMethod;
    }

    @Override
    public String appendServiceName(String classMethod, String append) {
        return classMethod + '+' + append;
    }

    @Override
    public String appendServiceName(String classMethod, String append, ParameterWrapper pw) {
        return classMethod + '+' + AdapterUtils.order(append, pw);
    }

    @Override
    public String appendServiceName(String classMethod, String append, Object ret) {
        // ret is appended through string conversion, so a null return appends "null".
        return classMethod + '+' + ret;
    }
}
