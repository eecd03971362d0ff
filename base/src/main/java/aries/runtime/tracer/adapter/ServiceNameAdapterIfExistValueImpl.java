/*
 * Service-name adapter that leaves names as given: the HTTP name is the request URI, method names
 * come from AdapterUtils.order, and a String return value replaces the name. Each append variant
 * joins with '+', but returns null when its extra input (sql, parameter wrapper or return value)
 * is null.
 */
package aries.runtime.tracer.adapter;

import aries.base.ParameterWrapper;
import aries.runtime.IAdapterServiceName;

import javax.servlet.http.HttpServletRequest;

public class ServiceNameAdapterIfExistValueImpl implements IAdapterServiceName
{
    @Override
    public String getHttpServiceName(Object request)
    {
        if (request instanceof HttpServletRequest)
        {
            return ((HttpServletRequest) request).getRequestURI();
        }
        return null;
    }


    @Override
    public String getServiceName(String gapClassName, ParameterWrapper parameterWrapper)
    {
        return AdapterUtils.order(gapClassName, parameterWrapper);
    }


    @Override
    public String changeServiceName(String gapClassName, ParameterWrapper parameterWrapper)
    {
        return AdapterUtils.order(gapClassName, parameterWrapper);
    }


    @Override
    public String changeServiceName(String gapClassName, Object returnValue)
    {
        if (returnValue instanceof String)
        {
            // Non-String return values, null included, keep gapClassName.
            return (String) returnValue;
        }
        return gapClassName;
    }


    @Override
    public String appendServiceName(String serviceName, String sql)
    {
        // Example: ("/svc", "q1") gives "/svc+q1", while ("/svc", null) gives null.
        if (sql == null)
        {
            return null;
        }
        return serviceName + '+' + sql;
    }


    @Override
    public String appendServiceName(String serviceName, String sql, ParameterWrapper parameterWrapper)
    {
        // Only the wrapper is checked; sql is passed to AdapterUtils.order even when null.
        if (parameterWrapper == null)
        {
            return null;
        }
        return serviceName + '+' + AdapterUtils.order(sql, parameterWrapper);
    }


    @Override
    public String appendServiceName(String serviceName, String gapClassName, Object returnValue)
    {
        // A null return value yields null rather than "/svc+null".
        if (returnValue == null)
        {
            return null;
        }
        return serviceName + '+' + returnValue;
    }
}
