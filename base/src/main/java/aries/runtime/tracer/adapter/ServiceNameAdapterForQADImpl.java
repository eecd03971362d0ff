/*
 * Service-name adapter that can add to the service name a code found inside a byte-array argument.
 * appendServiceName with a parameter wrapper calls parse, which walks the configured argument
 * order and stops at the first array argument. A byte array is reduced to allowed characters, and
 * its text is searched for a token containing ".p". A found code is appended after '+' only if the
 * name does not already contain it. When no array argument exists, the SQL text cleaned by
 * AdapterUtils.removeDummyText is appended instead. HTTP names are the request URI, and other
 * names come from AdapterUtils.order.
 */
package aries.runtime.tracer.adapter;

import aries.base.ParameterWrapper;
import aries.base.log.Logger;
import aries.control.bci.type.ExternalCallNamingParameter;
import aries.runtime.IAdapterServiceName;
import aries.util.Cast;
import aries.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import javax.servlet.http.HttpServletRequest;

/**
 * 바이트 배열 파라미터에서 ".p" 코드를 찾아 서비스명에 덧붙인다.
 */
public class ServiceNameAdapterForQADImpl implements IAdapterServiceName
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
        // A String return value becomes the new name; anything else, null included, keeps
        // gapClassName.
        if (returnValue instanceof String)
        {
            return (String) returnValue;
        }
        return gapClassName;
    }


    /**
     * 기존 서비스 명에 추가한다.
     */
    @Override
    public String appendServiceName(String serviceName, String sql)
    {
        // Returns null for a null sql rather than appending the text "null".
        if (sql == null)
        {
            return null;
        }
        return serviceName + '+' + sql;
    }


    /**
     * 서비스 명에 아직 없는 경우만 추가한다.
     */
    @Override
    public String appendServiceName(String serviceName, String sql, ParameterWrapper parameterWrapper)
    {
        if (parameterWrapper == null)
        {
            return null;
        }
        String name = parse(sql, parameterWrapper);
        // Example: with serviceName "/svc+AB.p", a parsed "AB.p" is a substring, so the name is
        // returned unchanged; a parsed "CD.p" gives "/svc+AB.p+CD.p". A null or empty parse result
        // also keeps the name.
        if (name == null || "".equals(name) || serviceName.contains(name))
        {
            return serviceName;
        }
        return serviceName + '+' + name;
    }


    @Override
    public String appendServiceName(String serviceName, String classMethod, Object returnValue)
    {
        if (returnValue == null)
        {
            return null;
        }
        return serviceName + '+' + returnValue;
    }


    private String parseOrNull(String buf) throws IOException
    {
        String sql = null;
        BufferedReader reader = new BufferedReader(new StringReader(buf));
        String line;

        // Every line containing ".p " is checked and sql is overwritten on each hit, so the last
        // matching line wins; with no match the result is null.
        while ((line = reader.readLine()) != null)
        {
            if (line.contains(".p "))
            {
                sql = findCode(line);
            }
        }
        return sql;
    }


    /**
     * 공백으로 나눈 토큰 중 ".p" 를 포함한 첫 토큰을 반환한다.
     * 첫 글자가 문자가 아니면 떼어낸다.
     */
    private String findCode(String buf)
    {
        // Example: "X 1AB.p rest" splits into "X", "1AB.p" and "rest"; the second token contains
        // ".p" and starts with a digit, so "AB.p" is returned. At most one leading character is
        // removed.
        String[] values = buf.split(" ");
        for (String value : values)
        {
            if (value.contains(".p"))
            {
                if (!Character.isLetter(value.charAt(0)))
                {
                    return value.substring(1);
                }
                return value;
            }
        }
        // No token matched; appendServiceName treats this empty result as nothing found.
        return "";
    }


    protected String parse(String sql, ParameterWrapper parameterWrapper)
    {
        if (parameterWrapper == null || parameterWrapper.getParameterOrder() == null)
        {
            return AdapterUtils.removeDummyText(sql, ExternalCallNamingParameter.TYPE.getId());
        }
        try
        {
            // The order string is a comma-separated list of argument positions, read as one-based.
            String[] indices = StringUtils.token(parameterWrapper.getParameterOrder(), ",");
            int j = indices.length;
            for (int k = 0; k < j; k++)
            {
                // Example: order "2,1" reads argument 1 first, then argument 0; a 0 is kept as
                // index 0.
                int index = new Cast(indices[k]).cint();
                if (index > 0)
                {
                    index--;
                }
                if (parameterWrapper.get(index) != null)
                {
                    Object value = parameterWrapper.get(index);
                    if (value != null && value.getClass().isArray())
                    {
                        // The first non-null array argument ends the search. An array that is not
                        // a byte[] gives an empty text, so parseOrNull returns null.
                        return parseOrNull(extractArray(k + 1, value));
                    }
                }
            }
        }
        catch (Exception ignored)
        {
            // Any exception while reading or parsing arguments is logged, and the SQL fallback
            // below is used.
            Logger.info("I001", ignored);
        }

        return AdapterUtils.removeDummyText(sql, ExternalCallNamingParameter.TYPE.getId());
    }


    private String extractArray(int order, Object value)
    {
        // 문자, 숫자, 허용 기호만 남기고 나머지 연속 문자는 공백 하나로 바꾼다.
        StringBuilder buffer = new StringBuilder();
        if (value instanceof byte[])
        {
            byte[] parameters = (byte[]) value;
            boolean appended = true;
            // Decodes with the platform default charset.
            String field = new String(parameters);
            int j = field.length();
            for (int m = 0; m < j; m++)
            {
                char c = field.charAt(m);
                // Example: when ',' is not an allowed character, "ab,,cd" becomes "ab cd\n",
                // because the first comma adds one space and the second is skipped. A code at the
                // very end is followed by "\n" rather than a space, so the ".p " check in
                // parseOrNull does not see it.
                if (AdapterUtils.isLetterOrDigitOrExtra(c))
                {
                    buffer.append(c);
                    appended = false;
                }
                else
                    if (!appended)
                    {
                        buffer.append(" ");
                        appended = true;
                    }
            }
            buffer.append("\n");
        }

        return buffer.toString();
    }
}
