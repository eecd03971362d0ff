/*
 * The server kinds getWasType can detect; NOT_SUPPORTED covers everything else.
 */
package aries.control.tracer.impl.deploy;

public enum DeployWasType {

    TOMCAT56,
    TOMCAT78,
    JEUS,
    WEBLOGIC,
    WEBSPHERE85,
    NOT_SUPPORTED
}
