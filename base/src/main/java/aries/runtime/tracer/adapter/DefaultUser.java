/*
 * Derives the user from the ordered parameters or from a method's return value.
 */
package aries.runtime.tracer.adapter;

import aries.base.ParameterWrapper;
import aries.runtime.IAdapterUser;

public class DefaultUser implements IAdapterUser {

    @Override
    public String setUserByParameter(String classMethod, ParameterWrapper pw) {
        return AdapterUtils.order(classMethod, pw);
    }

    @Override
    public String setUserByReturn(String classMethod, Object ret) {
        if (ret instanceof String) {
            return (String) ret;
        }
        // Non-string returns use toString; a null return gives null.
        return ret != null ? ret.toString() : null;
    }

}
