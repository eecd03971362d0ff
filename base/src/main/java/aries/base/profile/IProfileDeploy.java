/*
 * Deployment hooks for WAR start and end, undeploy and directory deployment; every method is a
 * no-op by default, and deployWarStart returns null.
 */
package aries.base.profile;

import aries.base.Parameter;

public interface IProfileDeploy {

    default Object deployWarStart(Parameter parameter) {
        return null;
    }

    default void deployWarEnd(Object returnValue, Object deployEventWithParameterAndReturn, Throwable thr) {}

    default void undeploy(Parameter parameter) {}

    default void deployDirectory(Object deploymentInfo, Object file) {}
}
