package aries.runtime;

import aries.base.ParameterWrapper;

public interface IAdapterServiceName {

    String getHttpServiceName(Object request);

    String getServiceName(String className, ParameterWrapper parameterWrapper);

    String changeServiceName(String className, ParameterWrapper parameterWrapper);

    String changeServiceName(String className, Object returnValue);

    String appendServiceName(String serviceName, String addedName);

    String appendServiceName(String serviceName, String addedName, ParameterWrapper parameterWrapper);

    String appendServiceName(String serviceName, String addedName, Object returnValue);
}
