/*
 * Sets and refines the service name of the current active object, or hands naming to
 * ExternalCallNaming while an external call is in progress. Each hook asks the ProfileAdapter
 * service-name adapter for a name built from the method descriptor, its parameters or its return
 * value. It then merges that name with the current one using the configured
 * service_naming_delimiter, removes repeated segments, and stores the name and its hash on the
 * active object. The serviceNameUseFirstExecute and serviceAppendNameUseFirstExecute flags are set
 * from configuration after a successful naming, and while true they block further calls of that
 * kind. Adapter failures are logged and leave the name unchanged.
 */
package aries.runtime.tracer.impl;

import aries.base.Parameter;
import aries.base.ParameterWrapper;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.profile.IServiceNaming;
import aries.base.tracer.AgentText;
import aries.control.bci.type.ExternalCallNamingParameter;
import aries.control.bci.type.ExternalCallNamingReturn;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.adapter.ProfileAdapter;
import aries.util.Cast;
import aries.util.HashUtil;
import aries.util.StringUtils;

import java.util.ArrayList;

public class ServiceNamingImpl implements IServiceNaming {
    private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();

    /**
     * Used only while activeObject.externalCallStarted is true.
     */
    private final ExternalCallNaming externalCallNaming = new ExternalCallNaming();

    /**
     * Sets the service name of the current transaction to the method descriptor.
     *
     * @param hash           hash
     * @param fullDescriptor method full descriptor. ex. (Ljava/lang/String;)Ljava/lang/String;
     */
    @Override
    public void naming(int hash, String fullDescriptor) {
        ActiveObject activeObject = activeObjectMeter.getOrNull();
        if (activeObject == null) {
            return;
        }

        // No adapter call and no lock check here: the descriptor itself becomes the name, after
        // distinctNaming.
        setServiceName(activeObject, fullDescriptor);
    }

    /**
     * Names the external call or the transaction using the parameters.
     *
     * @param hash           hash
     * @param fullDescriptor method full descriptor. ex. (Ljava/lang/String;)Ljava/lang/String;
     * @param parameter      Parameter
     */
    @Override
    public void naming(int hash, String fullDescriptor, Parameter parameter) {
        ActiveObject activeObject = activeObjectMeter.getOrNull();
        if (activeObject == null) {
            return;
        }

        // During an external call the parameters name that call, not the transaction.
        if (activeObject.externalCallStarted) {
            externalCallNaming.namingUseParameter(activeObject, fullDescriptor, parameter);
        } else {
            namingForTransaction(activeObject, fullDescriptor, parameter);
        }
    }

    private void namingForTransaction(ActiveObject activeObject, String fullDescriptor, Parameter parameter) {
        // Once a first successful naming has locked the name, later calls leave it alone.
        if (activeObject.serviceNameUseFirstExecute) {
            return;
        }

        // Descriptors carrying the external-call parameter type id belong to ExternalCallNaming
        // and are skipped here.
        if (fullDescriptor == null || fullDescriptor.contains(ExternalCallNamingParameter.TYPE.getId())) {
            return;
        }
        try {
            String serviceName = ProfileAdapter.getServiceName().changeServiceName(fullDescriptor, new ParameterWrapper(parameter));
            setServiceNameByParameter(activeObject, serviceName, fullDescriptor, parameter);

            // The lock is set only after a successful naming and only when
            // profile_service_name_use_first_execute is true. A thrown adapter error skips this
            // line, so a later call may try again.
            activeObject.serviceNameUseFirstExecute = ConfigCache.getBoolean("profile_service_name_use_first_execute");
        } catch (Throwable adapterThrowable) {
            Logger.info("B009", adapterThrowable, 10);
        }
    }

    /**
     * Names the external call or the transaction using the return value.
     *
     * @param hash           hash
     * @param fullDescriptor method full descriptor. ex. (Ljava/lang/String;)Ljava/lang/String;
     * @param returnValue    called return value
     */
    @Override
    public void naming(int hash, String fullDescriptor, Object returnValue) {
        ActiveObject activeObject = activeObjectMeter.getOrNull();
        if (activeObject == null) {
            return;
        }

        if (activeObject.externalCallStarted) {
            externalCallNaming.namingUseReturn(activeObject, fullDescriptor, returnValue);
        } else {
            if (activeObject.serviceNameUseFirstExecute) {
                return;
            }

            // Same exclusion as for parameters, using the return-value type id.
            if (fullDescriptor == null || fullDescriptor.contains(ExternalCallNamingReturn.TYPE.getId())) {
                return;
            }

            try {
                String serviceName = ProfileAdapter.getServiceName().changeServiceName(fullDescriptor, returnValue);
                // When the adapter gives null, only a String return value can become the name.
                setServiceNameByReturn(activeObject, serviceName, returnValue);

                activeObject.serviceNameUseFirstExecute = ConfigCache.getBoolean("profile_service_name_use_first_execute");
            } catch (Throwable adapterThrowable) {
                Logger.info("B009", adapterThrowable, 10);
            }
        }
    }

    @Override
    public void namingUseInner(int hash, String fullDescriptor, Parameter parameter) {
        ActiveObject activeObject = activeObjectMeter.getOrNull();
        if (activeObject == null || activeObject.serviceNameUseFirstExecute) {
            return;
        }

        String serviceName = null;
        try {
            serviceName = ProfileAdapter.getServiceName().changeServiceName(fullDescriptor, new ParameterWrapper(parameter));
        } catch (Throwable adapterThrowable) {
            Logger.info("B009", adapterThrowable, 10);
        }

        if (serviceName != null && !serviceName.isEmpty()) {
            // If the adapter name equals the current one, nothing changes and the lock is not set.
            if (serviceName.equals(activeObject.serviceName)) {
                return;
            }
        }

        // fall back to the first string parameter
        if (StringUtils.isNone(serviceName) && parameter != null) {
            serviceName = parameter.getFirstString();
        }
        // Unlike setServiceNameByParameter, this passes the parameter, so the cut point in the old
        // name depends on the parameter count (see indexOfConcatenate).
        setServiceName(activeObject, makeServiceName(activeObject.serviceName, serviceName, fullDescriptor, parameter));
        activeObject.serviceNameUseFirstExecute = ConfigCache.getBoolean("profile_service_name_use_first_execute");
    }

    /**
     * Merges a new name into the old one; an empty old name is first replaced by the descriptor.
     * Without a delimiter in the old name, the new name replaces it, or the old name stays if the
     * new one is empty. With a delimiter, the new name is prefixed to the old name's tail.
     */
    private String makeServiceName(String beforeServiceName, String afterServiceName, String fullDescriptor, Parameter parameter) {
        if (StringUtils.isNone(beforeServiceName)) {
            beforeServiceName = fullDescriptor;
        }
        if (!beforeServiceName.contains(ConfigCache.getValue("service_naming_delimiter"))) {
            return StringUtils.isNone(afterServiceName) ? beforeServiceName : afterServiceName;
        }
        return makeServiceName0(beforeServiceName, afterServiceName, parameter);
    }

    /**
     * Same merge as above, except that an empty old name takes the new name and the cut point is
     * always the first delimiter.
     */
    private String makeServiceName(String beforeServiceName, String afterServiceName) {
        if (StringUtils.isNone(beforeServiceName)) {
            beforeServiceName = afterServiceName;
        }
        if (!beforeServiceName.contains(ConfigCache.getValue("service_naming_delimiter"))) {
            return StringUtils.isNone(afterServiceName) ? beforeServiceName : afterServiceName;
        }
        return makeServiceName0(beforeServiceName, afterServiceName, null);
    }

    /**
     * Example with delimiter "#": before "a#b#c", after "X" and no parameter cut at index 1,
     * giving "X#b#c".
     */
    private String makeServiceName0(String beforeServiceName, String afterServiceName, Parameter parameter) {
        int indexOf = indexOfConcatenate(beforeServiceName, parameter);
        return afterServiceName + (indexOf < 0 ? "" : beforeServiceName.substring(indexOf));
    }

    /**
     * Without a parameter this returns the first delimiter index. With one, it steps to the next
     * delimiter once per parameter, so n parameters select the n-th delimiter when the name has at
     * least n. For example, "a#b#c" with two parameters finds 1 then 3, and makeServiceName0 keeps
     * "#c". With zero parameters the loop never runs and the first delimiter is used.
     */
    private int indexOfConcatenate(String value, Parameter parameter) {
        int indexOfValue = value.indexOf(ConfigCache.getValue("service_naming_delimiter"));
        if (parameter == null) {
            return indexOfValue;
        }
        int findIndexOf = -1;
        for (int i = 0; i < parameter.size(); i++) {
            // A failed search gives -1, which restarts the next search from index 0.
            findIndexOf = value.indexOf(ConfigCache.getValue("service_naming_delimiter"), findIndexOf == -1 ? 0 : findIndexOf + 1);
        }
        return findIndexOf == -1 ? indexOfValue : findIndexOf;
    }

    @Override
    public void appendNaming(String fullDescriptor) {
        ActiveObject activeObject = activeObjectMeter.getOrNull();
        // Appending has its own lock flag, separate from the naming lock.
        if (activeObject == null || activeObject.serviceAppendNameUseFirstExecute) {
            return;
        }

        try {
            String serviceName = ProfileAdapter.getServiceName().appendServiceName(activeObject.serviceName, fullDescriptor);
            // The adapter result is dropped when the current name already contains the delimiter
            // plus the descriptor, so the same segment is not appended twice.
            if (serviceName == null || alreadyExistsNaming(activeObject.serviceName, fullDescriptor)) {
                return;
            }
            setServiceName(activeObject, serviceName);
            activeObject.serviceAppendNameUseFirstExecute = ConfigCache.getBoolean("service_append_naming_use_first_execute");
        } catch (Throwable adapterThrowable) {
            Logger.info("B009", adapterThrowable, 10);
        }
    }

    @Override
    public void appendNaming(String fullDescriptor, Parameter parameter) {
        ActiveObject activeObject = activeObjectMeter.getOrNull();
        if (activeObject == null || activeObject.serviceAppendNameUseFirstExecute) {
            return;
        }

        try {
            String serviceName = ProfileAdapter.getServiceName().appendServiceName(activeObject.serviceName, fullDescriptor, new ParameterWrapper(parameter));
            // Here the duplicate check uses the parameter values picked by getParamOrder, joined
            // with the delimiter.
            if (serviceName == null || alreadyExistsNaming(activeObject.serviceName, parameter)) {
                return;
            }
            setServiceNameByParameter(activeObject, serviceName, fullDescriptor, parameter);
            activeObject.serviceAppendNameUseFirstExecute = ConfigCache.getBoolean("service_append_naming_use_first_execute");
        } catch (Throwable adapterThrowable) {
            Logger.info("B009", adapterThrowable, 10);
        }
    }

    @Override
    public void appendNaming(String fullDescriptor, Object returnValue) {
        ActiveObject activeObject = activeObjectMeter.getOrNull();
        if (activeObject == null || activeObject.serviceAppendNameUseFirstExecute) {
            return;
        }

        try {
            String serviceName = ProfileAdapter.getServiceName().appendServiceName(activeObject.serviceName, fullDescriptor, returnValue);
            // The check uses the return value's string form, so a null value is checked as "null".
            if (serviceName == null || alreadyExistsNaming(activeObject.serviceName, returnValue)) {
                return;
            }
            setServiceNameByReturn(activeObject, serviceName, returnValue);
            activeObject.serviceAppendNameUseFirstExecute = ConfigCache.getBoolean("service_append_naming_use_first_execute");
        } catch (Throwable adapterThrowable) {
            Logger.info("B009", adapterThrowable, 10);
        }
    }

    private void serviceNameChange(ActiveObject activeObject) {
        if (activeObject.serviceNameChanged) {
            // Registers the hash together with its name in AgentText.
            AgentText.addServiceName(activeObject.serviceHash, activeObject.serviceName);
        }
    }

    private void setServiceName(ActiveObject activeObject, String serviceName) {
        activeObject.serviceName = distinctNaming(serviceName);
        // The hash is taken from the deduplicated name, not from the raw input.
        activeObject.serviceHash = HashUtil.hash(activeObject.serviceName);
        activeObject.serviceNameChanged = true;

        // serviceNameChanged was set just above, so the new name is always registered from here.
        serviceNameChange(activeObject);
    }

    /**
     * Drops repeated segments and keeps each first occurrence in order: with delimiter "#",
     * "a#b#a#c" becomes "a#b#c". A null name, or one without the delimiter, comes back unchanged.
     */
    String distinctNaming(String naming) {
        try {
            String delimiter = ConfigCache.getValue("service_naming_delimiter");
            if (naming == null || !naming.contains(delimiter)) {
                return naming;
            }

            // The backslash makes a one-character delimiter such as "|" match literally in the
            // regex. String.split also drops trailing empty segments, so "a#b#" yields "a#b".
            String[] namings = naming.split(String.format("\\%s", delimiter));
            ArrayList<String> list = new ArrayList<String>();
            for (String n : namings) {
                if (!list.contains(n)) {
                    list.add(n);
                }
            }

            StringBuilder name = new StringBuilder();
            String currentSeparator = "";
            for (String v : list) {
                name.append(currentSeparator);
                name.append(v);
                currentSeparator = delimiter;
            }
            return name.toString();
        } catch (Exception e) {
            // On any failure the input name is kept.
            Logger.info("I001", e.getMessage());
            return naming;
        }
    }

    private void setServiceNameByParameter(ActiveObject activeObject, String serviceName, String fullDescriptor, Parameter parameter) {
        if (serviceName != null) {
            // An identical name is left as it is, so the hash is not recomputed.
            if (!serviceName.equals(activeObject.serviceName)) {
                setServiceName(activeObject, makeServiceName(activeObject.serviceName, serviceName));
            }
            return;
        }
        // fall back to the first string parameter
        if (parameter != null) {
            serviceName = parameter.getFirstString();
        }
        setServiceName(activeObject, makeServiceName(activeObject.serviceName, serviceName == null ? fullDescriptor : serviceName));
    }

    private void setServiceNameByReturn(ActiveObject activeObject, String serviceName, Object returnValue) {
        if (serviceName != null) {
            if (!serviceName.equals(activeObject.serviceName)) {
                setServiceName(activeObject, makeServiceName(activeObject.serviceName, serviceName));
            }
        } else {
            // Any non-String return value leaves the name untouched.
            if (returnValue instanceof String) {
                setServiceName(activeObject, makeServiceName(activeObject.serviceName, (String) returnValue));
            }
        }
    }

    private boolean alreadyExistsNaming(String serviceName, String fullDescriptor) {
        return serviceName != null && serviceName.contains(ConfigCache.getValue("service_naming_delimiter") + fullDescriptor);
    }

    private boolean alreadyExistsNaming(String serviceName, Object returnValue) {
        return serviceName != null && serviceName.contains(ConfigCache.getValue("service_naming_delimiter") + returnValue);
    }

    private boolean alreadyExistsNaming(String serviceName, Parameter parameter) {
        String order = order(parameter);
        return order != null && serviceName != null && serviceName.contains(ConfigCache.getValue("service_naming_delimiter") + order);
    }

    /**
     * Builds the values of the parameters listed in getParamOrder (1-based), joined by the
     * delimiter. Example: order "2,1" with values "a","b" and delimiter "#" gives "b#a". Index 0
     * is also taken as the first parameter. A null value adds nothing, but its delimiter still
     * appears, as in "#a".
     */
    private String order(Parameter parameter) {
        if (parameter == null || parameter.getParamOrder() == null) {
            return null;
        }

        try {
            StringBuilder sb = new StringBuilder();
            int index;
            String[] parameters = StringUtils.token(parameter.getParamOrder(), ",");
            for (int i = 0, count = parameters.length; i < count; i++) {
                index = new Cast(parameters[i]).cint();
                if (index > 0) {
                    index--;
                }
                if (parameter.get(index) != null) {
                    sb.append(parameter.get(index));
                }
                if (i < count - 1) {
                    sb.append(ConfigCache.getValue("service_naming_delimiter"));
                }
            }
            return sb.toString();
        } catch (Exception exception) {
            // Returning null makes alreadyExistsNaming report false, so the append goes ahead.
            Logger.info("I001", exception);
        }
        return null;
    }
}
