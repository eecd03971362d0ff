/*
 * Captures text from a method's parameters and its return value; exception text defaults to null.
 */
package aries.runtime;

import aries.base.ParameterWrapper;

public interface IAdapterMethod {
    String captureParameter(String className, ParameterWrapper parameterWrapper);

    String captureReturn(String className, Object returnValue);

    default String catchException(Throwable throwable) {
        return null;
    }
}
