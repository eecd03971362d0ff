/*
 * Traces a TOMCAT56 deployment. prepare takes the war File argument, the receiver and a context
 * name, and looks up the receiver's getDeploymentTime(String) method. deploy skips the archive
 * when that method reports the same time as last seen for the context. Otherwise it hands off to
 * TomcatDeployTrace.
 */
package aries.control.tracer.impl.deploy;

import aries.base.Parameter;
import aries.base.log.Logger;
import aries.control.util.FileVisitor;
import aries.lang.record.DeployEvent;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Tomcat56DeployTrace extends TomcatDeployTrace implements DeployTrace {

    private String contextName;
    private File warFile;
    private Object hostConfig;
    private Method getDeploymentTimeMethod;
    /**
     * Shared across all instances and keyed by context name, it holds the last deployment time
     * seen. A new tracer is built per call, so only this map carries state between deployments.
     */
    private static final Map<String, AtomicLong> beforeDeployedTime = new ConcurrentHashMap<String, AtomicLong>();

    public boolean prepare(DeployEventWithParameterAndReturn deployEventWithParameterAndReturn) {
        Parameter parameter = deployEventWithParameterAndReturn.parameter;
        Object[] values = parameter.getValues();
        for (Object value : values) {
            // When several File arguments are present, the last one is used.
            if (value instanceof File) {
                warFile = (File) value;
            }
        }
        hostConfig = parameter.getThis();
        contextName = parameter.getFirstString();
        initStaticDeploymentTimeMethodOrNull(parameter);
        return warFile != null;
    }

    private void initStaticDeploymentTimeMethodOrNull(Parameter parameter) {
        // The method is looked up on the receiver's exact class. A failed lookup leaves it null,
        // so isNotModifiedDeployment returns false and the deploy goes ahead.
        if (getDeploymentTimeMethod != null) {
            return;
        }
        try {
            getDeploymentTimeMethod = parameter.getThis().getClass().getDeclaredMethod("getDeploymentTime", String.class);
        } catch (NoSuchMethodException e) {
            Logger.info("D010", e.getMessage());
            Logger.debug("D010", e);
        }
    }

    /**
     * This method use {@link Tomcat56DeployTrace#getDeploymentTimeMethod} for decide modification of deployment.
     *
     * @return true if it is not the first time. However not change the context(war file) after service till now.
     */
    private boolean isNotModifiedDeployment() {
        if (getDeploymentTimeMethod == null) {
            return false;
        }
        try {
            long deployedTime = (Long) getDeploymentTimeMethod.invoke(hostConfig, contextName);
            // Example: the first call for a context returns 500 with nothing stored, so 500 is
            // stored and false is returned. A later call returning 500 again gives true, and the
            // deploy is skipped. A call returning 600 replaces the entry and gives false.
            if (beforeDeployedTime.get(contextName) != null && deployedTime == beforeDeployedTime.get(contextName).longValue()) {
                return true;
            }
            beforeDeployedTime.put(contextName, new AtomicLong(deployedTime));
        } catch (IllegalAccessException e) {
            // A failed invoke drops the method and every stored time, so later checks in this
            // instance return false.
            clearCache();
            Logger.debug("D010", e);
        } catch (InvocationTargetException e) {
            clearCache();
            Logger.debug("D010", e);
        }
        return false;
    }

    private void clearCache() {
        getDeploymentTimeMethod = null;
        beforeDeployedTime.clear();
    }

    public boolean deploy(
            DeployEvent event,
            FileVisitor storingFileLastSizeAndModifiedToCacheFileVisitor,
            ConditionOfDeployTrace... conditionOfDeployTraces) {
        return !isNotModifiedDeployment() && deploy(event, warFile, storingFileLastSizeAndModifiedToCacheFileVisitor, conditionOfDeployTraces);
    }
}
