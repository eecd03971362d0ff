/*
 * Service-name adapter that records each servlet request's URI in the profile as an "Original URL
 * = ..." line and returns null as the HTTP service name. Other names come from AdapterUtils.order
 * or from a String return value. Appends join parts with '+' without null checks, so a null part
 * appears as "null".
 */
package aries.runtime.tracer.adapter;

import aries.base.ParameterWrapper;
import aries.runtime.IAdapterServiceName;
import aries.runtime.tracer.ProfileUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * HTTP 요청의 원래 URL 을 프로파일에 남기고, HTTP 서비스명은 정하지 않는다.
 */
public class ServiceNameAdapterOriginalUrlImpl implements IAdapterServiceName
{
    @Override
    public String getHttpServiceName(Object request)
    {
        if (request instanceof HttpServletRequest)
        {
            // The URI is recorded only for HttpServletRequest arguments; the method returns null
            // in every case.
            ProfileUtil.addProfile("Original URL = " + ((HttpServletRequest) request).getRequestURI());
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
            return (String) returnValue;
        }
        // Non-String return values keep gapClassName.
        return gapClassName;
    }


    @Override
    public String appendServiceName(String serviceName, String sql)
    {
        return serviceName + '+' + sql;
    }


    @Override
    public String appendServiceName(String serviceName, String sql, ParameterWrapper parameterWrapper)
    {
        return serviceName + '+' + AdapterUtils.order(sql, parameterWrapper);
    }


    @Override
    public String appendServiceName(String serviceName, String gapClassName, Object returnValue)
    {
        return serviceName + '+' + returnValue;
    }
}
