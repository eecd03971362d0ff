/*
 * Service-name adapter that cuts names after the first underscore. HTTP names (the request URI)
 * and names built by AdapterUtils.order pass through the private getServiceName(String). That
 * method keeps everything up to and including the first '_'. changeServiceName and
 * appendServiceName leave names as built, joining parts with '+'.
 */
package aries.runtime.tracer.adapter;

import aries.base.ParameterWrapper;
import aries.base.log.Logger;
import aries.runtime.IAdapterServiceName;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * 서비스명에 '_' 가 있으면 첫 '_' 뒤의 문자열을 제거한다.
 */
public class ServiceNameAdapterIfExistUnderscoreRemove implements IAdapterServiceName
{
    /**
     * The lazy first group with a literal "_" finds the earliest underscore, and "$" forces the
     * lazy third group to the end. Example: "/a_b_c" becomes "/a_", while a name without '_' does
     * not match and comes back unchanged.
     */
    private final Pattern pattern = Pattern.compile("^(?i)(.*?)(\\Q_\\E)(.*?)$");


    @Override
    public String getHttpServiceName(Object request)
    {
        if (request instanceof HttpServletRequest)
        {
            return getServiceName(((HttpServletRequest) request).getRequestURI());
        }
        return null;
    }


    @Override
    public String getServiceName(String gapClassName, ParameterWrapper parameterWrapper)
    {
        return getServiceName(AdapterUtils.order(gapClassName, parameterWrapper));
    }


    private String getServiceName(String serviceName)
    {
        try
        {
            // A null name makes matcher throw NullPointerException, which is logged, and the null
            // is returned as is.
            return pattern.matcher(serviceName).replaceAll("$1$2");
        }
        catch (Exception e)
        {
            Logger.debug("I001", e);
        }
        return serviceName;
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
        return gapClassName;
    }


    @Override
    public String appendServiceName(String serviceName, String classMethod)
    {
        // No null checks here, so a null part is appended as the text "null".
        return serviceName + '+' + classMethod;
    }


    @Override
    public String appendServiceName(String serviceName, String classMethod, ParameterWrapper parameterWrapper)
    {
        return serviceName + '+' + AdapterUtils.order(classMethod, parameterWrapper);
    }


    @Override
    public String appendServiceName(String serviceName, String classMethod, Object returnValue)
    {
        return serviceName + '+' + returnValue;
    }
}
