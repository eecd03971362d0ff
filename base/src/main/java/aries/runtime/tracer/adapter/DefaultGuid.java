/*
 * Builds a GUID from the parameters listed in the parameter order, joined with '+'.
 */
package aries.runtime.tracer.adapter;

import aries.base.ParameterWrapper;
import aries.runtime.IAdapterGuid;

public class DefaultGuid implements IAdapterGuid {

    @Override
    public String setGuidByParameter(String classMethod, ParameterWrapper pw) {
        return AdapterUtils.order(classMethod, pw);
    }

}
