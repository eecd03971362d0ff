/*
 * Traces a TOMCAT78 deployment. prepare keeps the last File argument as the war, and deploy hands
 * it straight to TomcatDeployTrace with no deployment-time check.
 */
package aries.control.tracer.impl.deploy;

import aries.control.util.FileVisitor;
import aries.lang.record.DeployEvent;

import java.io.File;

public class Tomcat78DeployTrace extends TomcatDeployTrace implements DeployTrace {

    private File warFile;

    public boolean prepare(DeployEventWithParameterAndReturn deployEventWithParameterAndReturn) {
        Object[] values = deployEventWithParameterAndReturn.parameter.getValues();
        for (Object value : values) {
            if (value instanceof File) {
                warFile = (File) value;
            }
        }
        // Fails when no File argument was passed, so the factory substitutes NotReadyDeployTrace.
        return warFile != null;
    }

    public boolean deploy(
            DeployEvent event,
            FileVisitor storingFileLastSizeAndModifiedToCacheFileVisitor,
            ConditionOfDeployTrace... conditionOfDeployTraces) {
        return deploy(event, warFile, storingFileLastSizeAndModifiedToCacheFileVisitor, conditionOfDeployTraces);
    }
}
