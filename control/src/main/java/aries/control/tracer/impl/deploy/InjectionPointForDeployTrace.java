/*
 * Class names compared by getWasType. All but TOMCAT_78 are matched against the intercepted
 * object's class. TOMCAT_78 is matched against the argument classes, to tell the TOMCAT56 and
 * TOMCAT78 variants apart.
 */
package aries.control.tracer.impl.deploy;

final public class InjectionPointForDeployTrace {

    private InjectionPointForDeployTrace() {
    }

    public static final String TOMCAT_56 = "org.apache.catalina.startup.HostConfig";
    public static final String TOMCAT_78 = "org.apache.catalina.util.ContextName";
    public static final String JEUS = "jeus.deploy.deployer.DeploymentAdministrator";
    public static final String WEBLOGIC_BASE = "weblogic.application.internal.BaseDeployment";
    public static final String WEBLOGIC_EAR = "weblogic.application.internal.EarDeployment";
    public static final String WEBLOGIC_WAR = "weblogic.servlet.internal.WarDeployment";
    public static final String WEBSPHERE_85 = "com.ibm.ws.runtime.component.ApplicationMgrImpl";
}
