/*
 * Formats traced method data as text: arguments through AdapterUtils.order, return values as the
 * String itself or via toString with null kept null, and exceptions as the full stack trace from
 * ThreadStack.
 */
package aries.runtime.tracer.adapter;

import aries.base.ParameterWrapper;
import aries.base.ThreadStack;
import aries.runtime.IAdapterMethod;

public class MethodAdapterCatchErrorImpl implements IAdapterMethod
{
    @Override
    public String captureParameter(String gapClassName, aries.base.ParameterWrapper parameterWrapper)
    {
        return AdapterUtils.order(gapClassName, parameterWrapper);
    }


    @Override
    public String captureReturn(String gapClassName, Object returnParameter)
    {
        if (returnParameter instanceof String)
        {
            return (String) returnParameter;
        }
        // A null return value stays null instead of becoming the text "null".
        return returnParameter == null ? null : returnParameter.toString();
    }


    @Override
    public String catchException(Throwable throwable)
    {
        return ThreadStack.getStackTrace(throwable);
    }
}
