/*
 * Renders a profiled method's parameters and return value as text. Two config flags, read on each
 * call, control whether arrays are expanded.
 */
package aries.runtime.tracer.adapter;

import aries.base.ParameterWrapper;
import aries.base.config.ConfigCache;
import aries.runtime.IAdapterMethod;

public class DefaultMethod implements IAdapterMethod {

    @Override
    public String captureParameter(String originFullDescriptor, ParameterWrapper pw) {
        return AdapterUtils.order(originFullDescriptor, pw, ConfigCache.getBoolean("profile_method_param_extract_array"));
    }

    @Override
    public String captureReturn(String originFullDescriptor, Object returnObject) {
        if (returnObject == null) {
            return null;
        }

        if (returnObject instanceof String) {
            return (String) returnObject;
        }
        else if (ConfigCache.getBoolean("profile_method_return_extract_array") && returnObject.getClass().isArray()) {
            // With profile_method_return_extract_array on, arrays are expanded; baseNo -1 keeps
            // the element numbers plain, such as 1: and 2:.
            StringBuilder sb = new StringBuilder("\n");
            sb.append(AdapterUtils.PROFILE_PLAIN_TEXT_INDENT);
            AdapterUtils.extractArray(sb, -1, returnObject);
            sb.append(AdapterUtils.PROFILE_PLAIN_TEXT_INDENT);
            return sb.toString();
        } else {
            // Other values, including arrays when the flag is off, use toString.
            return returnObject.toString();
        }
    }
}
