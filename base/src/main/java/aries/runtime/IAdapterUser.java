package aries.runtime;

import aries.base.ParameterWrapper;

public interface IAdapterUser {

    String setUserByParameter(String className, ParameterWrapper parameterWrapper);

    String setUserByReturn(String className, Object returnValue);
}
