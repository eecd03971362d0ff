/*
 * Forwards service-naming events to a replaceable IServiceNaming delegate. Naming can come from
 * the first method, from a Parameter, from a return value or from an inner invocation, and
 * appended naming from the same three sources. The name and descriptor constants describe the
 * static methods here; several share one method name, so only the descriptor tells them apart. No
 * call checks an enable flag.
 */
package aries.base.profile;

import aries.base.Parameter;

/**
 * ServiceNaming depends on run-time parameter.
 */
public class ServiceNaming {

    public static final String NAMING_BY_PARAMETER = "naming";
    public static final String NAMING_BY_PARAMETER_SIGNATURE = "(ILjava/lang/String;Laries/base/Parameter;)V";

    /**
     * The descriptor order is String, Object, int, matching naming(fullDescriptor, returnValue,
     * hash); the delegate receives the arguments reordered as hash, descriptor, value.
     */
    public static final String NAMING_BY_RETURN = "naming";
    public static final String NAMING_BY_RETURN_SIGNATURE = "(Ljava/lang/String;Ljava/lang/Object;I)V";

    public static final String NAMING_BY_FIRST_METHOD = "naming";
    public static final String NAMING_BY_FIRST_METHOD_SIGNATURE = "(ILjava/lang/String;)V";

    public static final String NAMING_USE_INNER = "namingUseInner";
    /**
     * Same descriptor as APPEND_NAMING_BY_PARAMETER; only the method name separates them.
     */
    public static final String NAMING_USE_INNER_SIGNATURE = "(ILjava/lang/String;Laries/base/Parameter;)V";

    public static final String APPEND_NAMING = "appendNaming";
    public static final String APPEND_NAMING_SIGNATURE = "(ILjava/lang/String;)V";

    public static final String APPEND_NAMING_BY_PARAMETER = "appendNaming";
    public static final String APPEND_NAMING_BY_PARAMETER_SIGNATURE = "(ILjava/lang/String;Laries/base/Parameter;)V";

    public static final String APPEND_NAMING_BY_RETURN = "appendNaming";
    public static final String APPEND_NAMING_BY_RETURN_SIGNATURE = "(Ljava/lang/String;Ljava/lang/Object;I)V";

    private static IServiceNaming profile = new IServiceNaming() {

    };

    private ServiceNaming() {

    }

    /**
     * A null impl is ignored and the current delegate kept.
     */
    public static void set(IServiceNaming impl) {
        if (impl != null) {
            profile = impl;
        }
    }

    /**
     * Naming by first method
     */
    public static void naming(int hash, String fullDescriptor) {
        profile.naming(hash, fullDescriptor);
    }

    /**
     * Analyse serviceName by Parameter
     */
    public static void naming(int hash, String fullDescriptor, Parameter parameter) {
        profile.naming(hash, fullDescriptor, parameter);
    }

    /**
     * Naming by return value
     */
    public static void naming(String fullDescriptor, Object returnValue, int hash) {
        profile.naming(hash, fullDescriptor, returnValue);
    }

    /**
     * Naming when triggered inner invocation.
     */
    public static void namingUseInner(int hash, String fullDescriptor, Parameter parameter) {
        profile.namingUseInner(hash, fullDescriptor, parameter);
    }

    /**
     * Use append naming when triggered.
     */
    public static void appendNaming(int hash, String fullDescriptor) {
        // The hash argument is dropped, so only fullDescriptor reaches the delegate; the other two
        // appendNaming overloads drop it the same way.
        profile.appendNaming(fullDescriptor);
    }

    public static void appendNaming(int hash, String fullDescriptor, Parameter parameter) {
        profile.appendNaming(fullDescriptor, parameter);
    }

    public static void appendNaming(String fullDescriptor, Object returnValue, int hash) {
        profile.appendNaming(fullDescriptor, returnValue);
    }

}
