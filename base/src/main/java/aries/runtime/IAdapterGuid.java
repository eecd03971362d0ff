/*
 * Yields a GUID string from call parameters or, by default, from a String return value, otherwise
 * null.
 */
package aries.runtime;

import aries.base.ParameterWrapper;

public interface IAdapterGuid {

    String setGuidByParameter(String className, ParameterWrapper parameterWrapper);

    default String setGuidByReturn(String className, Object returnValue) {
        return returnValue instanceof String ? (String)returnValue : null;
    }
}
