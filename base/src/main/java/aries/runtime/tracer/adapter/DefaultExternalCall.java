/*
 * Default naming for external calls: from the ordered parameters, from a String return value, or
 * by appending parameter text with '+'.
 */
package aries.runtime.tracer.adapter;

import aries.base.ParameterWrapper;
import aries.control.bci.type.ExternalCallNamingReturn;
import aries.runtime.IAdapterExternalCall;

public class DefaultExternalCall implements IAdapterExternalCall {

    @Override
    public String changeNameByParameter(String classMethod, ParameterWrapper pw) {
        return AdapterUtils.order(classMethod, pw);
    }

    @Override
    public String changeNameByReturn(String classMethod, Object ret) {
        if (ret instanceof String) {
            return (String) ret;
        }
        // For any other return, classMethod is cut at the naming-return type id, or kept whole
        // when that id is absent.
        return AdapterUtils.removeDummyText(classMethod, ExternalCallNamingReturn.TYPE.getId());
    }

    @Override
    @Deprecated
    public String appendNameByParameter(String classMethod, String append, ParameterWrapper pw) {
        return classMethod + '+' + AdapterUtils.order(append, pw);
    }

}
