/*
 * Hooks that name and type an external call from its class, parameters, return value or thrown
 * exception. By default the name is the class name, the type is 11 and exceptions give no text.
 * Implementors must supply both changeName methods and the deprecated appendNameByParameter.
 */
package aries.runtime;

import aries.base.ParameterWrapper;

public interface IAdapterExternalCall {

    default String getName(String className, ParameterWrapper parameterWrapper) {
        return className;
    }

    default byte getType(String className, ParameterWrapper parameterWrapper) {
        return 11;
    }

    String changeNameByParameter(String name, ParameterWrapper parameterWrapper);

    String changeNameByReturn(String name, Object returnValue);

    @Deprecated
    default String appendName(String name, String addedName) {
        return name + '+' + addedName;
    }

    @Deprecated
    String appendNameByParameter(String onlyTransactionName, String addedName, ParameterWrapper parameterWrapper);

    /**
     * Joins with '+', so "tx" with return value 42 gives "tx+42"; addedName is not used.
     */
    @Deprecated
    default String appendNameByReturn(String onlyTransactionName, String addedName, Object returnValue) {
        return onlyTransactionName + '+' + returnValue;
    }

    default String catchException(Object arg0, Object arg1, Throwable throwable) {
        return null;
    }
}
