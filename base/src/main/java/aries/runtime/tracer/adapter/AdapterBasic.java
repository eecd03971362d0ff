/*
 * Resolves the type and display name of an external call through the configured external-call
 * adapter, falling back to defaults when the adapter throws or gives no name.
 */
package aries.runtime.tracer.adapter;

import aries.base.Parameter;
import aries.base.ParameterWrapper;
import aries.base.log.Logger;
import aries.util.StringUtils;

public class AdapterBasic {

    public byte getExternalCallType(String classMethod, ParameterWrapper pw) {
        try {
            return ProfileAdapter.getExternalCall().getType(classMethod, pw);
        } catch (Throwable e) {
            // Any failure, including Errors, is logged and mapped to type 11.
            Logger.info("B009", e, 10);
            return 11;
        }
    }

    public String getExternalCallName(String classMethod, ParameterWrapper pw) {
        String newName = null;
        try {
            newName = ProfileAdapter.getExternalCall().getName(classMethod, pw);
        } catch (Throwable e) {
            Logger.info("B009", e, 10);
        }
        // Fallback order: the adapter's name, then the first string argument, then classMethod
        // itself.
        if (newName == null) {
            newName = getFirstStrArg(pw.getParameter(), null);
        }
        if (newName == null) {
            newName = classMethod;
        }
        return newName;
    }

    public String getFirstStrArg(Parameter parameter, String defaultName) {
        if (parameter == null || parameter.getFirstString() == null) {
            return defaultName;
        }
        // StringUtils.ellipsis shortens long first arguments to 80.
        return StringUtils.ellipsis(parameter.getFirstString(), 80);
    }

}
