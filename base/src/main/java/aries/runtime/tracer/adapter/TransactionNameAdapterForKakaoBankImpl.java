/*
 * Builds service names from URL paths by replacing each path segment that looks like an identifier
 * with "*", so paths differing only in such segments map to one name. naming splits on '/', passes
 * each segment through masking and rejoins them. The HTTP name, getServiceName, changeServiceName
 * with a wrapper and String return values all go through naming. Append operations only join with
 * '+'. The request check uses aries.base.HttpServletRequest from the imports.
 */
package aries.runtime.tracer.adapter;

import aries.base.HttpServletRequest;
import aries.base.ParameterWrapper;
import aries.runtime.IAdapterServiceName;

import java.util.StringTokenizer;

/**
 * URL 경로의 각 구간 중 식별자로 보이는 값을 "*" 로 바꿔 서비스명을 만든다.
 */
public class TransactionNameAdapterForKakaoBankImpl implements IAdapterServiceName
{
    @Override
    public String getHttpServiceName(Object request)
    {
        if (request instanceof HttpServletRequest)
        {
            return naming(((HttpServletRequest) request).getRequestURI());
        }
        return null;
    }


    @Override
    public String getServiceName(String gapClassName, aries.base.ParameterWrapper parameterWrapper)
    {
        return naming(AdapterUtils.order(gapClassName, parameterWrapper));
    }


    @Override
    public String changeServiceName(String gapClassName, ParameterWrapper parameterWrapper)
    {
        return naming(AdapterUtils.order(gapClassName, parameterWrapper));
    }


    @Override
    public String changeServiceName(String gapClassName, Object returnParameter)
    {
        if (returnParameter instanceof String)
        {
            return naming((String) returnParameter);
        }
        // Non-String return values keep gapClassName without masking.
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
    public String appendServiceName(String serviceName, String gapClassName, Object returnParameter)
    {
        return serviceName + '+' + returnParameter;
    }


    private int lowerCaseCount(String param)
    {
        if (param == null)
        {
            return 0;
        }

        int count = 0;

        for (char chars : param.toCharArray())
        {
            if (Character.isLowerCase(chars))
            {
                count++;
            }
        }

        return count;
    }


    private int upperCaseCount(String str)
    {
        if (str == null)
        {
            return 0;
        }

        int count = 0;

        for (char chars : str.toCharArray())
        {
            if (Character.isUpperCase(chars))
            {
                count++;
            }
        }

        return count;
    }


    private int digitCount(String str)
    {
        if (str == null)
        {
            return 0;
        }

        int count = 0;

        for (char chars : str.toCharArray())
        {
            if (Character.isDigit(chars))
            {
                count++;
            }
        }

        return count;
    }


    private String masking(String url)
    {
        // Null or empty segments come back unchanged; StringTokenizer never yields empty ones from
        // naming.
        if (url == null || url.isEmpty())
        {
            return url;
        }
        int lowerCaseCount = lowerCaseCount(url);
        int upperCaseCount = upperCaseCount(url);
        int digitCount = digitCount(url);
        // A segment becomes "*" if it mixes lower and upper case, is all digits, has upper case
        // and digits but no lower case, or has a digit and at least 10 characters. Example:
        // "userId", "12345", "AB12" and "order2024ab" (11 characters) become "*", while "v1",
        // "orders" and "API" are kept.
        if ((lowerCaseCount > 0 && upperCaseCount > 0) || (digitCount == url.length()) ||
            (lowerCaseCount == 0 && upperCaseCount > 0 && digitCount > 0) || (digitCount > 0 && url.length() >= 10))
        {
            return "*";
        }

        return url;
    }


    public String naming(final String url)
    {
        // Null or empty input is returned as is.
        if (url == null || url.isEmpty())
        {
            return url;
        }

        try
        {
            StringBuilder sb = new StringBuilder();

            // StringTokenizer skips empty tokens, so "//a//b/" becomes "/a/b" and "/" alone
            // becomes "".
            StringTokenizer st = new StringTokenizer(url, "/");

            while (st.hasMoreTokens())
            {
                sb.append("/").append(masking(st.nextToken()));
            }

            return sb.toString();
        }
        catch (Exception e)
        {
            // Any exception falls back to the unmasked url.
            return url;
        }
    }
}
